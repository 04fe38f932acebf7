/*
 * Computes inventory-level factor results for one level row from a calculation rule. Base factor
 * values come either from a query scheme keyed by factor id or from a field on the level row that
 * InvpLevelFactorHelper.getFieldMap maps to the factor. Rules whose inputs are all known are then
 * evaluated repeatedly with FormulaEngine, and each result is fed back as an input for later
 * rules. Factor ids become formula variable names through getFactorKey, and getFactorId reverses
 * that. buildQuerySchemaMap builds the factor-to-query-scheme map that calcFactor takes.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.invp.business.bean.FactorCalcRule;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 库存水位计算公式帮助类
 */
public class InvpCalcRuleHelper {


//////////////////////////////////////////////////////////////////////////////
//                                 计算相关
/////////////////////////////////////////////////////////////////////////////

    private static Set<Long> buildFactorIdSet(DynamicObject calcRuleDym) {
        // Gathers the input factor ids of every rule entry, and the set drops duplicates when
        // several rules share an input. Ids that are themselves results of other entries are
        // included too; they usually find no source below and are filled in later by the rule
        // loop.
        Set<Long> factorSet = new HashSet<>(4);
        DynamicObjectCollection rows = calcRuleDym.getDynamicObjectCollection("calcruleentry");
        for (DynamicObject row : rows) {
            DynamicObjectCollection factors = row.getDynamicObjectCollection("levelfactors");
            for (DynamicObject factor : factors) {
                factorSet.add(factor.getLong("fbasedataid.id"));
            }
        }
        return factorSet;
    }


    /**
     * 根据因子和计算公式得到结果
     */
    static Map<Long, Object> calcFactor(DynamicObject invlevelRowDym, DynamicObject calcRuleDym, Map<Long, DynamicObject> querySchemaMap) {
        Set<Long> factorIdSet = buildFactorIdSet(calcRuleDym);
        String plantype = calcRuleDym.getString("plantype");
        Map<Long, Object> factorValMap = new HashMap<>(4);
        // 处理原始基础因子
        for (Long factorId : factorIdSet) {
            // 处理通过取数公式得到的因素
            DynamicObject querySchemaDym = querySchemaMap.get(factorId);
            // When a factor has both a query scheme and a field mapping, the query scheme wins.
            if (null != querySchemaDym) {
                Object val = InvpQuerySchemaHelper.queryByRule(invlevelRowDym, querySchemaDym);
                factorValMap.put(factorId, val);
                continue;
            }
            // 从库存水位行取值
            Map<Long, String> fieldMap = InvpLevelFactorHelper.getFieldMap(Collections.singletonList(factorId), plantype);
            String field = fieldMap.get(factorId);
            // A factor with neither source is left out of factorValMap instead of being stored as
            // null, so the null check below does not report it; it has to be produced by a rule.
            if (StringUtils.isNotBlank(field)) {
                Object val = invlevelRowDym.get(field);
                factorValMap.put(factorId, val);
            }
        }

        // 已取到的基础因子必须有值
        List<Long> exceptionFactorList = new ArrayList<>(factorValMap.size());
        for (Map.Entry<Long, Object> entry : factorValMap.entrySet()) {
            if (null == entry.getValue()) {
                exceptionFactorList.add(entry.getKey());
            }
        }
        if (CollectionUtils.isNotEmpty(exceptionFactorList)) {
            List<String> factorInfoList = getFactorInfoList(exceptionFactorList);
            throw new KDBizException( //
                    ResManager.loadKDString("\u4ee5\u4e0b\u5e93\u5b58\u6c34\u4f4d\u56e0\u5b50 {0} \u65e0\u6cd5\u901a\u8fc7\u53d6\u6570\u89c4\u5219\u5f97\u5230\u7ed3\u679c\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u3002", "InvpSmartCalcHelper_4", "scmc-invp-form",
                            factorInfoList));
        }

        // 处理中间结果因子和最终结果因子
        Map<Long, Object> resultFactorValMap = new HashMap<>(4);
        List<FactorCalcRule> pendingCalcRules = buildCalcRuleList(calcRuleDym);
        // 中间因子取数
        boolean loop = true;
        // Each pass evaluates every pending rule whose inputs are all in factorValMap, then
        // removes it. For example, with rules D=g(C) and C=f(A,B) in that order, the first pass
        // computes only C and the second computes D.
        while (loop) {
            Iterator<FactorCalcRule> iterator = pendingCalcRules.iterator();
            int count = pendingCalcRules.size();
            while (iterator.hasNext()) {
                FactorCalcRule factorCalcRule = iterator.next();
                if (CollectionUtils.containsAll(factorValMap.keySet(), factorCalcRule.getCalcFactorIdSet())) {
                    Long factorId = factorCalcRule.getResultFactorId();
                    Object factorVal = calc(factorValMap, factorCalcRule);
                    factorValMap.put(factorId, factorVal);
                    resultFactorValMap.put(factorId, factorVal);
                    iterator.remove();
                }
            }
            if (pendingCalcRules.isEmpty()) {
                break;
            }
            // A pass that evaluates nothing means the remaining rules need an input that is never
            // produced, including circular references. Throwing here, with those rules' result
            // factor names, keeps the loop from running forever.
            if (count == pendingCalcRules.size()) {
                List<Long> factorIdList = pendingCalcRules.stream().map(FactorCalcRule::getResultFactorId).collect(Collectors.toList());
                Collection<String> factorList = getFactorInfoList(factorIdList);
                throw new KDBizException( //
                        ResManager.loadKDString("\u5e93\u5b58\u6c34\u4f4d\u56e0\u5b50\u201c{0}\u201d\u65e0\u6cd5\u901a\u8fc7\u5e93\u5b58\u6c34\u4f4d\u66f4\u65b0\u65b9\u6848\u5f97\u5230\u7ed3\u679c\uff0c\u8bf7\u68c0\u67e5\u914d\u7f6e\u3002", "InvpSmartCalcHelper_3", "scmc-invp-form",
                                factorList));
            }
        }

        // Holds only rule results; base factor values fetched above are not included.
        return resultFactorValMap;
    }

    /**
     * Names are read from the cache, so their order follows the loaded map, not the input ids. Ids
     * with no invp_levelfactor record add no name.
     */
    private static List<String> getFactorInfoList(Collection<Long> factorIdList) {
        QFilter qFilter = new QFilter("id", "in", factorIdList);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("invp_levelfactor", "name", qFilter.toArray());
        return map.values().stream().map(item -> item.getString("name")).collect(Collectors.toList());
    }

    /**
     * The variable map is keyed with getFactorKey, so the expression must use the same wrapped
     * names. An input missing from factorValMap is passed as a null variable.
     */
    public static Object calc(Map<Long, Object> factorValMap, FactorCalcRule factorCalcRule) {
        String calcExp = factorCalcRule.getCalcExp();
        Map<String, Object> factorMap = new HashMap<>(4);
        for (Long factorId : factorCalcRule.getCalcFactorIdSet()) {
            // 变量名首尾加“a”，防止纯数字异常
            String factorKey = getFactorKey(factorId);
            Object factorVal = factorValMap.get(factorId);
            factorMap.put(factorKey, factorVal);
        }
        return FormulaEngine.execExcelFormula(calcExp, factorMap);
    }

    /**
     * Turns each calcruleentry row into a FactorCalcRule holding the result factor's primary key,
     * the expression from the CRCondition JSON in calcrulejson_tag, and the input factor ids. The
     * list keeps the entry order, which sets the evaluation order within a pass of calcFactor.
     */
    private static List<FactorCalcRule> buildCalcRuleList(DynamicObject calcRuleDym) {
        List<FactorCalcRule> calcRuleList = new ArrayList<>(4);
        DynamicObjectCollection rows = calcRuleDym.getDynamicObjectCollection("calcruleentry");
        for (DynamicObject row : rows) {
            DynamicObject resultFactor = row.getDynamicObject("levelfactor");
            String calcExpJson = row.getString("calcrulejson_tag");
            CRCondition condition = SerializationUtils.fromJsonString(calcExpJson, CRCondition.class);
            String calcExp = condition.getExpression();
            DynamicObjectCollection factors = row.getDynamicObjectCollection("levelfactors");
            Set<Long> calcFactorSet = new HashSet<>(4);
            for (DynamicObject factor : factors) {
                calcFactorSet.add(factor.getLong("fbasedataid.id"));
            }
            calcRuleList.add(new FactorCalcRule((Long) resultFactor.getPkValue(), calcExp, calcFactorSet));
        }
        return calcRuleList;
    }

    /**
     * Each scheme is first loaded in full through ModelFilterHelper. Entries are keyed by
     * levelfactor.id, so a later scheme for the same factor replaces an earlier one.
     */
    static Map<Long, DynamicObject> buildQuerySchemaMap(Collection<DynamicObject> querySchemaDymCollection) {
        Map<Long, DynamicObject> map = new HashMap<>(4);
        for (DynamicObject querySchema : querySchemaDymCollection) {
            querySchema = ModelFilterHelper.loadFullDym(querySchema);
            Long levelFactorId = querySchema.getLong("levelfactor.id");
            map.put(levelFactorId, querySchema);
        }
        return map;
    }

    /**
     * 因子 id 到因子 key 的转换
     */
    public static String getFactorKey(Object factorId) {
        // Example: 1001 becomes "a1001a", which the formula engine can take as a variable name.
        return StringUtils.wrap(String.valueOf(factorId), "a");
    }

    /**
     * 因子 key 到因子 id 的转换
     */
    public static Long getFactorId(String factorKey) {
        // Drops the first and last characters, so "a1001a" gives 1001. NumberUtils.toLong returns
        // 0 when the remainder is not a number.
        String factorId = StringUtils.substring(factorKey, 1, factorKey.length() - 1);
        return NumberUtils.toLong(factorId);
    }


}
