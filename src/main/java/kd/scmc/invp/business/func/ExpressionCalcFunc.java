/*
 * Recomputes the mapping's formula target fields on every row of a data set, leaving the row
 * layout unchanged. The formula map and the condition map are both keyed by target field. A target
 * is computed only when it has no condition or when isTrue accepts its condition's result.
 */
package kd.scmc.invp.business.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;

/**
 * Works out the mapping's formula fields of each row from the row's other fields. A formula with a
 * condition is applied only where the condition holds. The columns stay as they are.
 */
public class ExpressionCalcFunc extends MapFunction {
    private final RowMeta rowMeta;
    /**
     * Maps a target field to its formula. The field must be a column of rowMeta to be written.
     */
    private final Map<String, String> formulaMap;
    private final Map<String, String> condExpressionMap;

    public ExpressionCalcFunc(MainEntityType entityType, RowMeta rowMeta, Map<String, String> formulaMap,
        Map<String, String> condExpressionMap) {
        this.rowMeta = rowMeta;
        this.formulaMap = formulaMap;
        this.condExpressionMap = condExpressionMap;
    }

    @Override
    public Object[] map(Row row) {
        // Values are copied in column order, and each computed formula overwrites its own column's
        // slot.
        Object[] values = RowUtil.toArray(row);
        if (formulaMap.isEmpty()) {
            return values;
        }
        // The variables are a snapshot of the incoming row. A formula therefore never sees a value
        // that another formula computed for the same row.
        Map<String, Object> variables = new HashMap<>(RowUtil.toMap(row));
        formulaMap.forEach((field, formula) -> {
            // Targets that the row meta does not resolve to a non-negative index are skipped
            // silently.
            int index = rowMeta.getFieldIndex(field, false);
            String cond = condExpressionMap.get(field);
            if (index >= 0 && (StringUtils.isEmpty(cond) || isTrue(FormulaEngine.execExcelFormula(cond, variables)))) {
                values[index] = FormulaEngine.execExcelFormula(formula, variables);
            }
        });
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * A condition's result: true, or a non-zero number.
     */
    public static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof BigDecimal && ((BigDecimal) value).signum() != 0;
    }
}
