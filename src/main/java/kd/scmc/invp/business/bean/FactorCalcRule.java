/*
 * Holds one factor calculation rule: the factor it produces, its expression, and the ids of the
 * factors that feed it.
 */
package kd.scmc.invp.business.bean;

import java.util.Set;

/**
 * 因子计算规则：结果因子、计算表达式（变量为 a{因子id}a）与参与计算的因子
 */
public class FactorCalcRule {

    private final Long resultFactorId;

    private final String calcExp;

    /**
     * The caller's set is stored as passed, so later changes to it show through this rule.
     */
    private final Set<Long> calcFactorIdSet;

    public FactorCalcRule(Long resultFactorId, String calcExp, Set<Long> calcFactorIdSet) {
        this.resultFactorId = resultFactorId;
        this.calcExp = calcExp;
        this.calcFactorIdSet = calcFactorIdSet;
    }

    public Long getResultFactorId() {
        return resultFactorId;
    }

    public String getCalcExp() {
        return calcExp;
    }

    public Set<Long> getCalcFactorIdSet() {
        return calcFactorIdSet;
    }
}
