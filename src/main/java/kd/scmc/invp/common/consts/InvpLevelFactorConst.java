/*
 * Keys of the level factor formula configuration. They cover the entity number, flag fields that
 * mark the plan types a factor applies to, entry fields that link a factor to a related entity and
 * field, and flags for showing, locking and requiring input.
 */
package kd.scmc.invp.common.consts;

/**
 * @Description 公式配置-水位关联值
 **/
public class InvpLevelFactorConst {

    public static final String DT = "invp_levelfactor";

    /** 计划组织 */
    public static final String PLAN_ORG = "createorg";

    /** 类型 */
    public static final String TYPE = "type";

    /** 再订货点 */
    public static final String ISREORDERPOINT = "isreorderpoint";

    /** Max-Min */
    public static final String ISMAXANDMIN = "ismaxandmin";

    /** 定期定量 */
    public static final String ISFIXEDPERIOD = "isfixedperiod";

    /** 批量管理 */
    public static final String ISBATCH = "isbatch";

    /** 库存平衡 */
    public static final String ISBALANCEINV = "isbalanceinv";

    /** 关联字段实体 */
    public static final String ENTRYENTITY = "entryentity";

    /** 关联实体 */
    public static final String RELENTITY = "relentity";

    /** 关联字段 */
    public static final String RELFIELD = "relfield";

    /** 关联字段key */
    public static final String RELFIELDKEY = "relfieldkey";

    /** 录入预置 */
    public static final String ENTRY_PRESET = "entrypreset";

    /** 是否显示 */
    public static final String ISSHOW = "isshow";

    /** 是否锁定 */
    public static final String ISLOCK = "islock";

    /** 是否必录 */
    public static final String ISMUSTINPUT = "ismustinput";

    /**
     * Same value as InvpCalcRuleCfgConst.PLAN_TYPE.
     */
    public static final String PLANTYPE = "plantype";
    /**
     * Holds two entity keys. The first is taken from InvpBaseConstants.MSPLAN_INVLEVEL, so it
     * follows any change there.
     */
    public static final String[] RELENTITY_ARRAY = new String[]{
            InvpBaseConstants.MSPLAN_INVLEVEL,
            "invp_invleveldata"
    };
    /**
     * 类型ID固定为B
     */
    public static final String TYPE_NUM = "B";
}
