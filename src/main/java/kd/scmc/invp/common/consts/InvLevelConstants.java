/*
 * Holds the field and entity keys of the inventory level table, along with single-letter code
 * values for plan types and observation period types. Entry fields appear as dotted paths under
 * entryentity. DIMENSION_FIELDS lists the dimension keys, but it names the material group and
 * material with bare keys rather than with the entryentity paths used by ENTRY_MATERIAL_GROUP and
 * ENTRY_MATERIAL. SUPPLY_TYPE_WEEK and SUPPLY_TYPE_MONTH are the values of SUPPLY_TYPE.
 */
package kd.scmc.invp.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 水位表常量
 *
 *
 */
public class InvLevelConstants
{
    /**
     * 维度
     */
    public static final String DIMENSION = "dimension";

    /**
     *  业务单元
     */
    public static final String BOS_ORG = "bos_org";

    /**
     * 分录
     */
    public static final String ENTRY_ENTITY = "entryentity";
    /**
     * ENTRY_ID, ENTRY_MATERIAL_GROUP and ENTRY_MATERIAL put the entry entity key before the field.
     * ENTRY_MATERIALGROUPSTANDARD, despite its prefix, carries no entryentity part.
     */
    public static final String ENTRY_ID = "entryentity.id";
    public static final String ENTRY_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";

    public static final String ENTRY_MATERIAL_GROUP = "entryentity.bd_materialgroup";

    public static final String ENTRY_MATERIAL = "entryentity.bd_material";

    /**
     * 仓库
     */
    public static final String WAREHOUSE = "bd_warehouse";

    /**
     * 安全库存
     */
    public static final String SAFE_INV = "safeinv";

    public static final String LEAD_TIME = "leadtime";

    /**
     * Holds the same entity key as InvpBaseConstants.MSPLAN_INVLEVEL.
     */
    public static final String INV_LEVEL_ENTITY = "invp_invlevel";

    /** 主计划类型 */
    public static final String PLAN_TYPE = "mainplantype";


    public static final String DATE_START = "datestart";


    public static final String DATE_END = "dateend";

    /**
     * MIN and MAX are plain field keys.
     */
    public static final String MIN ="min";

    public static final String MAX ="max";

    /**
     * PLAN_TYPE_REORDER through PLAN_TYPE_BATCH are the code values A to E of the PLAN_TYPE field,
     * not field keys.
     */
    public static final String PLAN_TYPE_REORDER = "A";

    public static final String PLAN_TYPE_MAX_MIN = "B";

    public static final String PLAN_TYPE_BALANCE_INV = "C";

    public static final String PLAN_TYPE_PERIODIC = "D";

    public static final String PLAN_TYPE_BATCH = "E";

    /**
     * 加工天数
     */
    public static final String POST_PROCESSING_TIME = "postprocessingtime";

    /**
     * 采购提前期
     */
    public static final String DELIVERY_TIME = "deliverytime";

    /**
     * 采购加工时间
     */
    public static final String PRE_PROCESSING_TIME = "preprocessingtime";

    /**
     * 点订货批量
     */
    public static final String REORDER = "reorder";

    /**
     * 经济批量
     */
    public static final String ECO_BATCH = "ecobatch";

    /**
     * 目标库存天数
     */
    public static final String TGT_INV_DAYS = "tgtinvdays";

    /**
     * 日均消耗
     */
    public static final String DAILY_CONSUME = "dailyconsume";

    /** 紧急库存天数 */
    public static final String URGENT_INV_DAYS = "urgentinvdays";

    /** 观察期类型 */
    public static final String SUPPLY_TYPE = "supplytype";

    /** 观察期天数 */
    public static final String SUPPLY_DAY = "supplyday";

    /** 固定周 */
    public static final String SUPPLY_TYPE_WEEK = "A";

    /**  固定月*/
    public static final String SUPPLY_TYPE_MONTH = "B";

    /** 计划员 */
    public static final String PLANNER = "planner";

    /** 计划组 */
    public static final String PLAN_GROUP = "plangroup";

    /** 订货期(天) */
    public static final String ORDER_PERIOD = "orderperiod";

    /** 安全库存天数 */
    public static final String SAFE_INV_DAYS = "safeinvdays";

    /**
     * 水位维度
     */
    public static List<String> DIMENSION_FIELDS =
            Arrays.asList(BOS_ORG, WAREHOUSE, ENTRY_MATERIALGROUPSTANDARD, "bd_materialgroup", "bd_material");

}
