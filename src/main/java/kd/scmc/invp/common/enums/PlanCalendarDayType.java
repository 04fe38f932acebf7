/*
 * Maps the integer day codes of the calendar to three enum constants and back.
 */
package kd.scmc.invp.common.enums;

/**
 * 计划日历日期类型，编码为日历服务 workdateentry 中每天的值。
 */
public enum PlanCalendarDayType {
    // 工作日
    WORKDAY(1),
    // 休息日
    RESTDAY(2),
    // 半工作日
    HALFWORKDAY(3);

    private final int value;

    PlanCalendarDayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown code throws, so a calendar day never gets a null type.
     */
    public static PlanCalendarDayType valueOf(int value) {
        // This int overload sits beside the generated valueOf(String) without clashing with it.
        for (PlanCalendarDayType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown calendar day type " + value);
    }
}
