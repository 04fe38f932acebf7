/*
 * Decides whether one consumption row is an outlier to drop. The constructor turns an optional
 * rule JSON into a formula expression and fixes an upper and a lower bound around a given average.
 * isFilterData then tests a row's quantity against those bounds and, only when the quantity is out
 * of range, against the expression evaluated over the row's own fields. One instance serves every
 * row that shares the same average.
 */
package kd.scmc.invp.business.bean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 日均消耗量异常值过滤：满足前置条件（取数模型字段上的条件）且数量高于平均数的(1+超出比例%)或低于平均数的(1-低于比例%)的数据被剔除
 */
public class DacExceptionFilter {

    /**
     * Stays null when the rule JSON is blank, and then every out-of-range row is dropped.
     */
    private String expression;

    private final BigDecimal upperQty;

    private final BigDecimal lowerQty;

    public DacExceptionFilter(String entityKey, String ruleJson, BigDecimal avgBaseQty, BigDecimal overPercent,
                              BigDecimal underPercent) {
        if (StringUtils.isNotBlank(ruleJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(ruleJson, CRCondition.class);
            // An expression in the condition takes precedence, and any filter condition beside it
            // is ignored.
            expression = condition.getExpression();
            // 只有过滤条件时，按取数模型的字段转换为表达式
            if (StringUtils.isBlank(expression) && null != condition.getFilterCondition()) {
                FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityKey),
                        condition.getFilterCondition());
                filterBuilder.buildFilter();
                // Only the first script that the builder produces is used.
                expression = filterBuilder.buildFilterScript()[0];
            }
        }
        // For example, an average of 100 with an over percent of 20 gives 120, and an under
        // percent of 10 gives 90. A null or non-positive percent leaves that side unbounded.
        upperQty = percentOf(avgBaseQty, overPercent, 1);
        lowerQty = percentOf(avgBaseQty, underPercent, -1);
    }

    /**
     * A sign of +1 adds the share and -1 subtracts it. movePointLeft(2) divides by 100. avg must
     * be non-null whenever the percent is positive.
     */
    private static BigDecimal percentOf(BigDecimal avg, BigDecimal percent, int sign) {
        if (null == percent || percent.signum() <= 0) {
            return null;
        }
        return avg.add(avg.multiply(percent).multiply(new BigDecimal(sign)).movePointLeft(2));
    }

    /**
     * @return true 表示该行数据为异常数据，需要剔除
     */
    public boolean isFilterData(Row row, BigDecimal baseQty) {
        // A row with no quantity is never treated as an outlier.
        if (null == baseQty) {
            return false;
        }
        // Both comparisons are strict, so a quantity exactly on a bound is kept.
        boolean outOfRange = (null != upperQty && baseQty.compareTo(upperQty) > 0)
                || (null != lowerQty && baseQty.compareTo(lowerQty) < 0);
        // An in-range row returns false without evaluating anything.
        if (!outOfRange || StringUtils.isBlank(expression)) {
            return outOfRange;
        }
        // The formula variables are the row's field names, each bound to the value at the same
        // position.
        Map<String, Object> vars = new HashMap<>(8);
        String[] fieldNames = row.getRowMeta().getFieldNames();
        for (int i = 0; i < fieldNames.length; i++) {
            vars.put(fieldNames[i], row.get(i));
        }
        // Only a Boolean true result drops the row. A non-zero number does not, unlike
        // ExpressionCalcFunc.isTrue.
        return Boolean.TRUE.equals(FormulaEngine.execExcelFormula(expression, vars));
    }
}
