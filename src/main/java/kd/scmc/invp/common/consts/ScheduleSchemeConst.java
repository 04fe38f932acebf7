package kd.scmc.invp.common.consts;

/**
 * 定时任务方案常量类
 *
 * <p>Several entity keys below repeat keys from other constant classes: invp_invlevel,
 * invp_calrulecfg, invp_scheme and invp_safestock_scheme. SAFE_INV_DAYS names the safety stock
 * scheme entity, not a day count.
 */
public class ScheduleSchemeConst {
	
	public static final String SKDJ ="_SKDJ";
	
	public static final String BILL_NUMBER = "invp_schedule_scheme";
	
	/** 任务方案 */
	public static final String SCH_JOB = "sch_job";
	
	public static final String ORG = "org";

	public static final String SCHEME_TYPE = "schemetype";

	/** 计划方案 */
	public static final String INVP_PLAN = "invp_scheme";
	
	/**安全库存方案 */
	public static final String SAFE_INV_DAYS ="invp_safestock_scheme";
	
	/**日耗 */
	public static final String PRE_DAILY_USE ="invp_dailyavgcomsumption";

	/** 水位维护页面 */
	public static final String WATER_LEVEL = "invp_invlevel";
	
	/** 水位更新策略页 */
	public static final String LEVEL_UPDATE_SCHEME = "invp_calrulecfg";
	
	/** 计划方案标识 */
	public static final String PLAN_SCHEME = "planscheme";
	
	public static final String STATUS = "status";
		
	public static final String ENABLE ="enable";

	/** 定时任务方案 */
	public static final String SCHEME_JOB = "schemejob";
	
	/** 定时任务数据传递参数 */
	public static final String QUERY_SCHEME_TASK = "queryschemetask";

	public static final String SCH_JOB_NUM = "schemejob_number";
}
