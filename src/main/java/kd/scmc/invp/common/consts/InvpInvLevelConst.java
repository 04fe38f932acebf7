/*
 * Maps the stored main plan type codes to an enum so callers can switch on the type rather than on
 * letters.
 */
package kd.scmc.invp.common.consts;

/**
 * 库存水位常量
 */
public class InvpInvLevelConst {

    /**
     * 计划类型：库存水位 mainplantype 的取值（A 再订货点，B 最大最小，D 定期补货）
     */
    public enum PlanType {
        REORDER("A"), MAXMIN("B"), FIXEDPEROID("D");

        private final String value;

        PlanType(String value) {
            this.value = value;
        }

        /**
         * 按编码取计划类型，空值或未知编码返回 null
         */
        public static PlanType get(String value) {
            for (PlanType planType : values()) {
                // The match is exact and case-sensitive, so a lowercase code also returns null.
                if (planType.value.equals(value)) {
                    return planType;
                }
            }
            return null;
        }
    }
}
