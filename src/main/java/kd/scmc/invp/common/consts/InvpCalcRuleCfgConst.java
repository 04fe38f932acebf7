/*
 * Field keys of the calculation rule configuration form. DT is its entity number and equals
 * InvpBaseConstants.INVP_CALRULECFG. CAL_TYPE_A and CAL_TYPE_B are the two values defined here for
 * the CAL_TYPE field.
 */
package kd.scmc.invp.common.consts;

/**
 * 计算规则配置
 *
 *
 */
public class InvpCalcRuleCfgConst {

    /** 计算规则配置 */
	public static final String DT = "invp_calrulecfg";
	
	/** 计划组织 */
	public static final String PLAN_ORG = "createorg";
	
	/** 计划类型 */
	public static final String PLAN_TYPE = "plantype";
	
	/** 计算规则单据体 */
	public static final String ENTRY_ENTITY = "calcruleentry";
	
	/** 计算公式 */
	public static final String CALC_RULE = "calcrule";
	
	/** 计算公式-json */
	public static final String CALC_RULE_JSON = "calcrulejson_tag";
	
	/** 使用水位因子 */
	public static final String LEVEL_FACTOR = "levelfactor";

	/** 根据水位因子生成计算公式和说明 */
	public static final String CALC_DESC = "calcdesc";

	/** 水位因子 */
	public static final String LEVELFACTORS = "levelfactors";
	
	/** 运算类型 */
	public static final String CAL_TYPE = "caltype";
	
	/** 基础计算 */
	public static final String CAL_TYPE_A = "A";
	
	/** 通用公式  */
	public static final String CAL_TYPE_B = "B";
	
	/** 查询方案 */
	public static final String QUERY_SCHEME = "queryscheme";
	
	/**
	 * Same value as InvLevelConstants.DIMENSION and InvpSchemeConstants.DIMENSION.
	 */
	public static final String DIMENSION = "dimension";
	
}
