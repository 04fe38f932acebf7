package kd.scmc.invp.business.pojo;

/**
 * 匹配组
 */
public class MatchGroup {
}
