package kd.scmc.invp.common.consts;

/**
 * 缺货预警-方案常量
 *
 * <p>Several names in this class share one value: CONDITION_SET_CALLBACK with
 * INVP_CONDITIONSETUP, DEMAND_ORDER_FIELD with DEM_COL_SIGN, and DEMPRIORITYENTRY with
 * DEM_PRIORITY_ENTRY. Changing one without the other splits references that now hit the same
 * field. AUTOPUT_BOTP and AUTOPUT are separate keys.
 * <p>BILLDATE holds demanddate and SUP_DELAY_TYPE holds scoutofdate. Refer to them by constant,
 * since names and values do not line up.
 * <p>This class redeclares BOS_ORG as bosorg and LEVEL_FACTOR as levelfactor, hiding the
 * inherited bos_org and 3. InvpSchemeConstants.LEVEL_FACTOR and InvpBaseConstants.LEVEL_FACTOR
 * therefore hold different values, and static access resolves by the class named.
 */
public class InvpSchemeConstants extends InvpBaseConstants {
	
	/** 计划组织 */
	public static final String PLAN_ORG = "createorg";
	
	/** 算法方案 */
	public static final String ALGORITHM_PLAN = "algorithmplan";
	
	/** 自动更新水位 */
	public static final String AUTO_UPDATE_INVLEVEL = "autoupdateinvlevel";
	
	/** 计算规则 */
	public static final String CALRULE = "calrule";

	/** 启用方案 */
	public static final String GENFACTOR_SCHEME = "genfactorscheme";

	/** 暂停自动更新水位标识 */
	public static final String CLOSE_AUTOUPDATE_INVLEVEL = "close_autoupdate_invlevel";

	/** 改变计划方案类型Id */
	public static final String CHANGE_PLAN_TYPE = "change_plan_type";

	/** 计划方案类型分录 */
	public static final String PLANTYPE_ENTRY = "plantypeentry";

	/** 计划方案类型 */
	public static final String PLAN_TYPE = "plantype";

	/** 计划方案选出来的计划方案类型 */
	public static final String CAL_RULE_PLAN_TYPE = "type";

	/** 需求组织 */
	public static final String ENTRY_DEMAND_ORG = "entrydemandorg";

	/** 需求组织分录 */
	public static final String ORGPARAMENTRY = "orgparamentry";

	/** 供给策略分录 */
	public static final String ENTRY_SUPPLYPOLICY = "entrysupplypolicy";

    /** 需求模型  */
	public static final String DEMAND_MODEL = "demandmodel";
	
	/** 需求源单证 单据参数  */
	public static final String DEMAND_PARAM_ENTRY = "demandparamentry";
	
	/** 需求来源 */
	public static final String DEMAND_SRC = "demandsrc";
	
	/** 需求计算规则  */
	public static final String INDEMCAL = "indemcal";
	
	/** 供给模型  */
	public static final String SUPPLY_MODEL = "supplymodel";
	
	/** 供给调整计算规则  */
	public static final String INSUPCAL = "insupcal";	
	
	/** 供给源单证 单据参数  */
	public static final String SUP_PARAM_ENTRY = "supparamentry";
	
	/** 供给来源 */
	public static final String SUPPLY_DATA_SRC = "supplydatasrc";
	
	/** 计划建议映射  */
	public static final String PLAN_ADVICE_MAP = "planadvicemap";
	
	/** 需求优先级  */
	public static final String DEM_PRIORITY_ENTRY = "demprientry";
	
	/** 需求单据  */
	public static final String DEMAND_ENTITY = "demandentity";
	
	/** 需求字段  */
	public static final String DEM_COL_NAME = "demcolname";
	
	/** 需求字段简码  */
	public static final String DEM_COL_SIGN = "demcolsign";
	
	/** 需求日期  */
	public static final String BILLDATE = "demanddate";
	
	/** 单据头  */
	public static final String BILL_HEAD = "billhead";
	
	/** 供给单据->需求单据  */
	public static final String SUP_TO_DEM_MAPPING = "suptodemmapping";

    /** 需求单据->水位数据  */
    public static final String DEM_TO_LEVEL_MAPPING = "demtolevelmapping";
	
	/** 单据标识  */
	public static final String INVP_SCHEME = "invp_scheme";
	
	/** 需求单据排序字段  */
	public static final String DEMAND_ORDER_FIELD = "demcolsign";	
	
	/** 需求单据排序类型  */
	public static final String DEMAND_ORDER_TYPE = "demsorttype";
	
	/** 需求优先级  */
	public static final String DEMPRIORITYENTRY = "demprientry";
	
	/** 不调整 */
	public static final String NOT_ADJUST = "C";
	
	/** 全部调整 */
	public static final String WHOLE_ADJUST = "A";
	
	/** 供给可调整类型 入口*/
	public static final String SUP_ADJUST_ENTRY = "supadjustentry";
	
	/** 供给可调整类型 单据类型*/
	public static final String ENTITYTYPE = "entitytype";		
	
	/** 运算输出结果 */
	public static final String OUTPUT_RES_ENTRY = "outputresentry";	
	
	/** 输出结果-单据名称 */
	public static final String UNION_SRC_ENTITY = "unionsrcentity";
	
	/** 输出结果-字段名称 */
	public static final String UNION_COL_NAME = "unioncolname";
	
	/** 输出结果-字段简码 */
	public static final String UNION_COL_SIGN = "uniocolsign";
	
	/** 过滤条件 */
	public static final String FILTER_CONDITION = "filtercondition";
	
	/** 过滤值 */
	public static final String FILTER_VALUE = "filtervalue";
	
	/** 输出单据参数 */
	public static final String OUTPUT_PARAM_ENTRY = "outputparamentry";
	
	/** 条件过滤   */
	public static final String INVP_CONDITIONSETUP = "invp_conditionsetup";

	/** 条件过滤回调   */
	public static final String CONDITION_SET_CALLBACK = "invp_conditionsetup";

	/** 目标单据   */
	public static final String TARGET_PUT_BILL = "targetputbill";
	
	public static final String AUTOPUT_BOTP = "autoputbotp";
	
	public static final String AUTOPUT = "autoput";
	
	/** 是否更新水位数据    */
	public static final String UPDATE_INV_LEVEL = "updateinvlevel";	
	
	/** 计划展望期  */
	public static final String PLAN_OUT_LOOK = "planoutlook";
	
	/** 需求过期计算*/	
	public static final String DEM_DELAY_DAY = "demdelayday";
	
	/** 需求提前日期、延后日期*/
	public static final String SUP_DELAY_TYPE = "scoutofdate";
	
	/** 需求过期计算*/
	public static final String DEM_DELAY_TYPE = "outofdate";
	
	/** 供给过期计算*/
	public static final String SUP_DELAY_DAY = "supdelayday";
	
	/** 允许最长提前期  */
	public static final String ALLOW_LEAD_TIME = "supallowleadtime";
	
	/** 允许最长延后期  */
	public static final String ALLOW_DELAY_TIME = "supallowdelaytime";
	
	/** 建议产生策略(是否审核计划建议)    */
	public static final String ADJUST_STRATEGY = "adjuststrategy";

	/**
	 * 是否自动审核计划建议
	 */
	public static final String AUTO_AUDIT_ADVISE = "autoauditplanadv";
	
	/** 用料缺口升序   */
	public static final String LEAD_TIME_LACK_ASC = "leadtimelackasc";
	
	/** 目标单据状态*/
	public static final String TARGET_BILL_STATUS = "targetbillstatus";

	/** 维度字段  */
	public static final String DIMENSION = "dimension";

	/** 水位表条件过滤 */
	public static final String INV_LEVEL_FILTER = "invlevelfilter_tag";

	public static final String FILTERGRIDAP = "filtergridap";
	
	/** 业务单元(库存组织) */
	public static final String BOS_ORG = "bosorg";
	
	/** 计划员 */
	public static final String PLANNER = "planner";
	
	/** 计划组  */
	public static final String PLAN_GROUP = "plangroup";
	
	/** 主计划类型  */
	public static final String MAIN_PLAN_TYPE = "mainplantype";
	
	/** 水位因子  */
	public static final String LEVEL_FACTOR = "levelfactor";
	
	/** 预警参数分录  */
	public static final String WARN_PARAM_ENTRY = "warnparamentry";
	
	/** 预警条件  */
	public static final String WARN_CONDITION = "warncondition";
	
	/** 通知用户  */
	public static final String RECEIVE_USER = "receiveuser";

	/** 预警条件-小于  */
	public static final String LESS = "A";

	/** 预警条件  */
	public static final String GATHER = "B";
	
	/** 更新水位  */
	public static final String UPDATE_LEVEL = "updatelevel";
	
	/** 计算规则  */
	public static final String CALC_RULE = "calcrule";
}
