/*
 * Keys of the match detail entity. The header holds plan org, scheme, calculation number and
 * creation date, and the entry rows hold demand-side, supply-side and adjustment fields. Demand
 * and supply keys are not symmetric: the demand bill number is billno while the supply one is
 * supplybillno, and the supply warehouse key is the bare warehouse. The adjustment advice codes
 * are A (unchanged), B (advance), D (delay) and F (cancel), and no constant here holds C or E.
 * CALC_NUM matches InvpMatchDetailRptConsts.PLAN_CAL_NUM.
 */
package kd.scmc.invp.common.consts;

public class InvpMatchDetailConstants {
    // 计算次数
    public static final String CALC_NUM = "plancalnum";
    /** 实体名称 */
    public static final String INVP_MATCH_DETAIL = "invp_match_detail";
    // 方案
    public static final String INVP_SCHEME = "planscheme";
    // 创建日期
    public static final String CREATE_TIME = "createdate";

    // 计划组织
    public static final String PLAN_ORG = "planorg";
    // 分录
    public static final String ENTRY_ENTITY = "entryentity";
    // 需求组织
    public static final String DEMAND_ORG = "demandorg";

    // 需求单据类型
    public static final String DEMAND_BILL_TYPE = "dembilltype";

    // 需求单据内码
    public static final String DEMAND_BILL_ID = "demandbillid";

    // 需求单据编码
    public static final String DEMAND_BILL_NUM = "billno";

    // 需求分录内码
    public static final String DEMAND_BILL_SEQ = "dembillseq";
    // 物料
    public static final String MATERIAL = "material";

    // 原始需求量
    public static final String ORIGIN_DEMAND_QTY = "srcdemandqty";

    // 当前需求量
    public static final String CURRENT_DEMAND_QTY = "demandqty";

    // 基本单位
    public static final String BASE_UNIT = "baseunit";
    // 需求日期
    public static final String DEMAND_DATE = "demanddate";

    // 需求仓库
    public static final String DEMAND_WAREHOUSE = "demandwarehouse";

    // 水位数据
    public static final String INV_LEVEL = "invlevel";

    // 供给组织
    public static final String SUPPLY_ORG = "supplyorg";

    // 供给单据类型
    public static final String SUPPLY_BILL_TYPE = "supplybilltype";

    // 供给单据内码
    public static final String SUPPLY_BILL_ID = "supplybillid";

    // 供给单据编码
    public static final String SUPPLY_BILL_NUM = "supplybillno";

    // 供给分录内码
    public static final String SUPPLY_BILL_SEQ = "supplybillseq";

    // 供给仓库
    public static final String SUPPLY_WAREHOUSE = "warehouse";

    // 供给库位
    public static final String SUPPLY_LOCATION = "location";

    // 库存状态
    public static final String SUPPLY_STORE_STATE = "supinvstatus";

    // 供给库存类型
    public static final String SUPPLY_STORE_TYPE = "supinvtype";

    // 原始供给量
    public static final String ORIGIN_SUPPLY_QTY = "srcsupplyqty";

    // 供给量
    public static final String CURRENT_SUPPLY_QTY = "supplyqty";

    // 调整建议
    public static final String ADJUST_ADVISE = "adjustsuggest";

    // 调整量
    public static final String ADJUST_QTY = "adjustqty";

    // 供应日期
    public static final String SUPPLY_DATE = "supplydate";

    // 调整日期
    public static final String ADJUST_DATE = "adjustdate";
    // 异常原因
    public static final String EXCEPTION_MSG = "exception";

    /**
     * Adds the _tag suffix to EXCEPTION_MSG's key, the same suffix used by
     * InvpCalcRuleCfgConst.CALC_RULE_JSON and InvpQueryRuleConst.SRCFILTERJSON.
     */
    public static final String EXCEPTION_MSG_TAG = "exception_tag";
    // 供给提前
    public static final String ADVISE_ADVANCE = "B";

    // 供给延后
    public static final String ADVISE_DELAY = "D";

    // 供给取消
    public static final String ADVISE_CANCEL = "F";

    // 供给不变
    public static final String ADVISE_NOT_CHANGE = "A";

    /**
     * A separate key from EXCEPTION_MSG and EXCEPTION_MSG_TAG.
     */
    public static final String EXCEPTION_NUM = "exceptionnum";
}
