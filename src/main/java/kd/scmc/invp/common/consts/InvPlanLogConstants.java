/*
 * Holds the entity key, the header and entry field keys, and the coded values of the run log. Run
 * status and step result are separate code sets that reuse the letters A, B and C.
 */
package kd.scmc.invp.common.consts;

/**
 * 库存计划运算日志（invp_invplan_log）常量。A new log is written with STEP_RESULT_FINISH, which
 * equals STATUS_RUNNING, so a run counts as running for the parallel-run cap from its creation.
 */
public class InvPlanLogConstants {
    // 实体
    public static final String INVP_INVPLAN_LOG = "invp_invplan_log";
    // 表头字段
    public static final String PLAN_ORG = "planorg";
    public static final String SCHEME = "scheme";
    /**
     * The stored field key is calcnum, as written here.
     */
    public static final String CAL_NUM = "calcnum";
    public static final String STATUS = "status";
    public static final String START_TIME = "starttime";
    public static final String EXECUTOR = "executor";
    // 分录（计算步骤）
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String CAL_STEP = "calstep";
    // 运算状态：运行中、成功、失败
    public static final String STATUS_RUNNING = "A";
    public static final String STATUS_SUCCESS = "B";
    public static final String STATUS_FAIL = "C";
    // 步骤结果：完成、错误、用户终止
    public static final String STEP_RESULT_FINISH = "A";
    public static final String STEP_RESULT_ERROR = "B";
    public static final String STEP_RESULT_USER_STOP = "C";
}
