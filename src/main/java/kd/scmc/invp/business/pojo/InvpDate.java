/*
 * Represents one plan calendar day that can link to its nearest working days on either side.
 */
package kd.scmc.invp.business.pojo;

import java.util.Calendar;

import kd.scmc.invp.common.enums.PlanCalendarDayType;

/**
 * 计划日历中的一天，链接到前后最近的工作日
 */
public class InvpDate {
    private final Calendar date;
    /**
     * Both links stay null until a caller sets them.
     */
    private InvpDate previousWorkDay;
    private InvpDate nextWorkDay;

    /**
     * Only the date is stored.
     */
    public InvpDate(Calendar date, PlanCalendarDayType type, int index) {
        this.date = date;
    }

    public Calendar getDate() {
        return date;
    }

    public InvpDate getPreviousWorkDay() {
        return previousWorkDay;
    }

    public void setPreviousWorkDay(InvpDate previousWorkDay) {
        this.previousWorkDay = previousWorkDay;
    }

    public InvpDate getNextWorkDay() {
        return nextWorkDay;
    }

    public void setNextWorkDay(InvpDate nextWorkDay) {
        this.nextWorkDay = nextWorkDay;
    }
}
