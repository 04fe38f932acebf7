/*
 * Gathers entity numbers, common field names and code values for enable flags and bill status.
 * InvpSchemeConstants extends this class, so these constants can also be reached through that
 * subclass wherever it does not redeclare a name. Status codes are single letters and flags are
 * the strings "1" and "0", so they are strings rather than booleans or numbers.
 */
package kd.scmc.invp.common.consts;

/**
 * 缺货预警-基准数据常量类
 *
 *
 */
public class InvpBaseConstants {

	/**
	 * Equals InvLevelConstants.INV_LEVEL_ENTITY and supplies the first element of
	 * InvpLevelFactorConst.RELENTITY_ARRAY.
	 */
	public static final String MSPLAN_INVLEVEL = "invp_invlevel";
	
	public static final String INVP_MODEL_REGISTER = "invp_model_register";
	
	public static final String INVP_ALGOCONFIG = "invp_algoconfig";
	
	/**计算规则配置*/
	public static final String INVP_CALRULECFG = "invp_calrulecfg";
	
	/** 查询方案 */
	public static final String INVP_LEVELQUERYSCHEMA = "invp_levelqueryschema";

	/**
	 * ENABLE and ENABLED are two different field keys.
	 */
	public static final String ENABLE = "enable";

	/**
	 * 启用基础资料 字段
	 */
	public static final String ENABLED = "enabled";

	/**
	 * ON and OFF are String codes, not booleans or ints.
	 */
	public static final String ON = "1";

	public static final String OFF = "0";

	/**
	 * Among the status codes, SUBMIT and STATUS_B both hold "B" and AUDIT holds "C". STATUS_A and
	 * STATUS_D have no description here.
	 */
	public static final String STATUS = "status";

	public static final String SUBMIT = "B";

	/**
	 * 已审核
	 */
	public static final String AUDIT = "C";
	public static final String STATUS_A = "A";

	/**
	 * 提交
	 */
	public static final String STATUS_B = "B";
	public static final String STATUS_D = "D";
	public static final String ID = "id";
	public static final String MODELTYPE = "modeltype";

	/**
	 * 默认计算方案
	 */
	public static final String LEVEL_FACTOR = "3";
    /**
     * TWO holds "2", next to LEVEL_FACTOR's "3".
     */
    public static final String TWO = "2";

    public static final String INVP_CUS_SERVICELEVEL = "invp_cus_servicelevel";
    /**
     * SRCENTITY has the same value as InvpQueryRuleConst.SRCENTITY.
     */
    public static final String TGTENTITY = "tgtentity";
    public static final String SRCENTITY = "srcentity";
	public static final String NUMBER = "number";

	public static final String INVP_SAFESTOCK_MODEL = "invp_safestock_model";
	public static final String INVP_DAC_MODEL = "invp_dac_model";
	public static final String OUTPUT_TYPE = "outputtype";
	public static final String SRC_BILL_DS = "srcbillds";
	public static final String ENTRY_ENTITY_DS = "entryentityds";
	public static final String OUTPUT_RESULT = "outputresult";
	public static final String BUSINESS_ENTITY = "businessentity";
	public static final String INVP_PLAN_ADVICE = "invp_plan_advice";
	public static final String FILTER = "filter";
	public static final String ROW = "row";
    public static final String INVP_DEMAND_MODEL = "invp_demand_model";
    public static final String INVP_SUPPLY_MODEL = "invp_supply_model";

	public static final String SOURCEENTITY_NUMBER = "sourceentitynumber";
	public static final String TARGETENTITY_NUMBER = "targetentitynumber";
	public static final String SBS_BILLFIELDMAPPING = "sbs_billfieldmapping";
    public static final String COLSMAP = "colsmap";
    public static final String TARGETOBJCOL = "targetobjcol";
    public static final String INVP_INIT_MODEL = "invp_init_model";

	public static final String QUERY_PERM_ID ="47150e89000000ac";
    /**
     * Same value as InvLevelConstants.BOS_ORG. The separate ORG key holds "org".
     */
    public static final String BOS_ORG = "bos_org";
	public static final String BOS_USER = "bos_user";
	public static final String ORG = "org";
	public static final String INVP = "invp";
	public static final String NAME = "name";
	public static final String REFRESH = "refresh";
	public static final String BOS_ORG_STRUCTURE = "bos_org_structure";
	public static final String MATERIAL = "material";
	/**
	 * Equals ScheduleSchemeConst.SAFE_INV_DAYS.
	 */
	public static final String SAFE_STOCK_SCHEME ="invp_safestock_scheme";
	/**
	 * 创建人
	 */
	public static final String CREATOR = "creator";

	/**
	 * 修改人
	 */
	public static final String MODIFIER = "modifier";
}
