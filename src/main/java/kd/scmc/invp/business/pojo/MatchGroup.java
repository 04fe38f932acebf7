package kd.scmc.invp.business.pojo;

/**
 * 匹配组。InvPlanCalcPurDemand only declares a map of these and never fills it.
 */
public class MatchGroup {
}
