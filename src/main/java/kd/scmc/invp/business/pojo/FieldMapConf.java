/*
 * Compiles a bill field mapping record into three maps keyed by target field: plain source
 * mappings, formulas, and optional formula conditions. getMatchSelector turns the plain mappings
 * into a query select list, and getTargetValue applies both plain mappings and formulas to one
 * record of source values. A target with a plain mapping never also gets a formula, so the two
 * kinds never write the same field.
 */
package kd.scmc.invp.business.pojo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.func.ExpressionCalcFunc;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 单据字段映射（sbs_billfieldmapping）：目标字段取自源字段、源单实体编码（常量）或公式
 */
public class FieldMapConf {
    /**
     * When a mapping's source equals this value, the target takes the entity code itself as a
     * constant instead of reading a field.
     */
    private final String srcEntity;
    // 目标字段 -> 源字段（或源单实体编码）
    private final Map<String, String> fieldMap;
    // 目标字段 -> 公式
    private final Map<String, String> formulaMap = new HashMap<>();
    // 目标字段 -> 公式的取值条件
    private final Map<String, String> condExpressionMap = new HashMap<>();

    public FieldMapConf(DynamicObject billFieldMapping) {
        this.srcEntity = billFieldMapping.getString("sourcebill.number");
        // A LinkedHashMap keeps the order that buildCommonFieldMap returned.
        this.fieldMap = new LinkedHashMap<>(ModelFilterHelper.buildCommonFieldMap(billFieldMapping));
        for (DynamicObject row : billFieldMapping.getDynamicObjectCollection("colsmap")) {
            String target = row.getString("targetobjcol");
            String formula = row.getString("formula_tag");
            // A target that is already mapped plainly, or that has an empty formula, is skipped.
            if (fieldMap.containsKey(target) || StringUtils.isEmpty(formula)) {
                continue;
            }
            CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
            // A condition that has a filter but no expression produces no formula at all.
            if (StringUtils.isNotEmpty(condition.getExpression())) {
                formulaMap.put(target, condition.getExpression());
                if (condition.getFilterCondition() != null) {
                    // The filter is compiled against the target entity's metadata, and only the
                    // first script is kept as the condition.
                    FilterBuilder builder = new FilterBuilder(
                        MetadataServiceHelper.getDataEntityType(billFieldMapping.getString("targetobj.number")),
                        condition.getFilterCondition());
                    condExpressionMap.put(target, builder.buildFilterScript()[0]);
                }
            }
        }
    }

    /**
     * One column per target field: the mapped source field, the source entity as a text literal,
     * or an empty column for fields filled later (formulas, the match dimension).
     */
    public String getMatchSelector(List<String> targetFields) {
        // Example: for targets [org, type, qty] with org mapped to srcorg and type mapped to
        // srcEntity, the result is srcorg as org,'<srcEntity>' as type,null as qty.
        StringJoiner selector = new StringJoiner(",");
        for (String target : targetFields) {
            String source = fieldMap.get(target);
            if (source == null) {
                selector.add("null as " + target);
            } else if (source.equals(srcEntity)) {
                selector.add("'" + source + "' as " + target);
            } else {
                selector.add(source + " as " + target);
            }
        }
        return selector.toString();
    }

    /**
     * Maps source values (keyed by source field) to target fields, then works out the formulas
     * over the source values.
     */
    public Map<String, Object> getTargetValue(Map<String, Object> source) {
        Map<String, Object> target = new HashMap<>();
        fieldMap.forEach((targetField, sourceField) ->
            target.put(targetField, sourceField.equals(srcEntity) ? srcEntity : source.get(sourceField)));
        formulaMap.forEach((targetField, formula) -> {
            String cond = condExpressionMap.get(targetField);
            // Both the condition and the formula are evaluated against source field names, not
            // target names.
            if (StringUtils.isEmpty(cond) || ExpressionCalcFunc.isTrue(FormulaEngine.execExcelFormula(cond, source))) {
                target.put(targetField, FormulaEngine.execExcelFormula(formula, source));
            }
        });
        return target;
    }

    /**
     * The getters return the live internal maps, so changing them changes this mapping.
     */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public Map<String, String> getFormulaMap() {
        return formulaMap;
    }

    public Map<String, String> getCondExpressionMap() {
        return condExpressionMap;
    }
}
