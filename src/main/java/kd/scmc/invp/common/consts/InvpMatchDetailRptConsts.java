/*
 * Keys for a match detail report: query parameter names, plus field paths into the match detail
 * and plan log entities.
 */
package kd.scmc.invp.common.consts;

public class InvpMatchDetailRptConsts {

    public static final String PLAN_ORG = "planorg";

    public static final String CAL_NUM = "calcnum";

    public static final String MATERIAL_NUM = "materialnum";

    public static final String INVP_INVPLAN_LOG =  "invp_invplan_log";

    /**
     * Spells out PLAN_ORG + SPLIT + ID as a single literal, so changing any of those parts does
     * not update it.
     */
    public static final String PLAN_ORG_ID ="planorg.id";

    public static final String ID ="id";

    public static final String SIGN_1 ="1";

    /**
     * Matches InvpMatchDetailConstants.CALC_NUM. CAL_NUM is a different key, calcnum.
     */
    public static final String PLAN_CAL_NUM ="plancalnum";

    public static final String ENTRY_ENTITY ="entryentity";

    public static final String MATERIAL ="material";

    public static final String BILL_NO ="billno";

    public static final String BILL_TYPE ="billtype";

    public static final String SPLIT =".";

    public static final String INVP_MATCH_DETAIL = "invp_match_detail";
}
