/*
 * Recomputes inventory level records (entity invp_invlevel) from one update scheme and saves them
 * in batches. The scheme's rule entries are split into query-scheme entries, which fetch a value
 * from a source entity through ordered query rules, and expression entries, which are evaluated in
 * entry order. Matching level ids are collected first. Each batch is then loaded with the needed
 * fields, may get its period fields recalculated, and receives query results and then formula
 * results that can read those results. For plan type B each record is checked for max and min
 * before saving, and validation failures are returned keyed by level id.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.scmc.invp.business.bean.FactorCalcRule;
import kd.scmc.invp.business.step.InvpLevelUpdateResult;

/**
 * <p> 库存水位更新方案
 */
public class InvpLevelUpdateSchemeHelper {
    private static final Log log = LogFactory.getLog("kd.scmc.invp.common.helper.InvpLevelUpdateSchemeHelper");
    /** 水位更新方案查询字段 */
    public static final String levelUpdateSchemeSelectedFields = "number,enable,createorg,plantype,dimension,"
            + "calcruleentry.levelfactor,calcruleentry.caltype,calcruleentry.queryscheme,calcruleentry" + ""
            + ".calcrulejson_tag,"
            + "calcruleentry.levelfactors";
    /** 取数规则查询字段 */
    private static final String queryRuleSelectedFields = "number,enable,srcentity.number,srcfieldkey,srcfilterjson_tag,"
            + "matchentry.ldmatchfieldkey,matchentry.srcmatchfieldkey,matchentry.matchtype,matchentry" + ""
            + ".leftbracket,"
            + "matchentry.rightbracket,matchentry.logic,matchentry.matchgroup,levelentity.levelkey,"
            + "levelentity.levelsrckey,"
            + "orderentry.orderfieldkey,orderentry.order";
    /** 库存水位维度参与计算的字段 */
    private static final List<String> DIMENSION_FIELD = Arrays.asList(new String[]{"bos_org", "bd_warehouse",
            "bd_materialgroupstandard", "bd_materialgroup", "bd_material"});
    /**
     * Inclusive upper bound used by validateMaxAndMin for both max and min; zero is the inclusive
     * lower bound.
     */
    private static final BigDecimal MAX_VALUE = new BigDecimal("999999999");

    /**
     * 根据水位更新方案进行库存水位计算更新<br>
     *
     * @see InvpCalcRuleHelper
     * @param levelUpdateScheme
     *            水位更新方案
     * @return {@link InvpLevelUpdateResult}
     */
    public static InvpLevelUpdateResult levelUpdateCalc(DynamicObject levelUpdateScheme, List<QFilter> filters) {
        // This result is returned only when a non-business exception is caught; the normal path
        // returns the result built by the overload.
        InvpLevelUpdateResult result = new InvpLevelUpdateResult();
        try {
            // 参数为true，更新期间相关字段
            return levelUpdateCalc(true, levelUpdateScheme, filters);
        } catch (KDBizException e) {
            // Business exceptions, such as a disabled scheme or a missing dimension, reach the
            // caller unchanged instead of being folded into the result.
            throw e;
        } catch (Exception e) {
            // Any other failure is recorded as a stack-trace message on this otherwise unfilled
            // result and logged.
            result.addExceptionMsg(ExceptionUtils.getExceptionStackTraceMessage(e));
            log.error("更新水位出错", e);
        }
        return result;
    }

    /**
     * 根据水位更新方案进行库存水位计算更新<br>
     *
     * @see InvpCalcRuleHelper
     * @param levelUpdateScheme
     *            更新方案
     * @param updatePeriodFields
     *            是否更新期间字段
     * @return {@link InvpLevelUpdateResult}
     */
    public static InvpLevelUpdateResult levelUpdateCalc(boolean updatePeriodFields, DynamicObject levelUpdateScheme,
            List<QFilter> filters) {
        InvpLevelUpdateResult result = new InvpLevelUpdateResult();
        // 检查是否启用
        if (!levelUpdateScheme.getBoolean("enable")) {
            // throwUnEnableKDExp always throws, so a disabled scheme stops here before any level
            // is queried.
            throwUnEnableKDExp(levelUpdateScheme.getDataEntityType().getDisplayName().getLocaleValue(),
                    levelUpdateScheme.getString("number"));
        }
        // Assumes createorg is set; this organization id later selects the base-data filter when
        // the caller gives no filters.
        Long orgId = (Long)levelUpdateScheme.getDynamicObject("createorg").getPkValue();
        String planType = levelUpdateScheme.getString("plantype");
        DynamicObject dimension = levelUpdateScheme.getDynamicObject("dimension");
        if (dimension == null) {
            throw new KDBizException(
                    ResManager.loadKDString("数据异常，库存水位更新方案{0}的水位维度不存在。", "INVP-E-811877", "scmc-invp-form",
                            levelUpdateScheme.getString("number")));
        }
        Long dimensionId = (Long)dimension.getPkValue();
        // 组装计算规则
        DynamicObjectCollection cols = levelUpdateScheme.getDynamicObjectCollection("calcruleentry");
        // 取数方案
        Map<Long, List<Long>> queryScheme = new HashMap<>(cols.size());
        // 此处list为了保持计算顺序
        List<FactorCalcRule> calcRuleList = new ArrayList<>(cols.size());
        Set<Long> allCalcFactorId = new HashSet<>(16);
        // Each entry adds its result factor to allCalcFactorId. Entries with caltype B are grouped
        // by query scheme id, so entries on the same scheme share one run of it and all get its
        // value; for example, scheme 7 with factors 1 and 2 gives {7=[1,2]}.
        for (DynamicObject col : cols) {
            Long levelFactorId = (Long)col.getDynamicObject("levelfactor").getPkValue();
            allCalcFactorId.add(levelFactorId);
            String calType = col.getString("caltype");
            if ("B".equals(calType)) {
                DynamicObject querySchemeObj = col.getDynamicObject("queryscheme");
                queryScheme.computeIfAbsent((Long)querySchemeObj.getPkValue(), k -> new ArrayList<>()).add(levelFactorId);
            } else {
                // 表达式计算
                FactorCalcRule calcRuleExpr = buildFactorCalcRule(col);
                // The input factors of an expression are added too, so their current values are
                // loaded and mapped to field keys even when no entry updates them.
                allCalcFactorId.addAll(calcRuleExpr.getCalcFactorIdSet());
                calcRuleList.add(calcRuleExpr);
            }
        }
        // 水位key映射因子
        // 所有的因子均需要计算出最终值，在InvLevel对象上有相应字段，存放相应的值
        Map<Long, String> factorId2Key = InvpLevelFactorHelper.getFieldMap(allCalcFactorId, planType);
        Set<String> selectors = new HashSet<>(factorId2Key.values());
        selectors.add("number");
        // Period fields are loaded only under the same condition on which batchExecute calls
        // updatePeriodFields; plan type B instead loads max and min for validateMaxAndMin.
        if (updatePeriodFields && "D".equals(planType)) {
            // 更新期间相关字段
            selectors.add("supplytype");
            selectors.add("safeinvdays");
            selectors.add("leadtime");
            selectors.add("supplyday");
            selectors.add("tgtinvdays");
            selectors.add("orderperiod");
        } else if ("B".equals(planType)) {
            selectors.add("max");
            selectors.add("min");
        }
        // 根据更新方案的库存水位-》库存水位维度条件查询库存水位主键
        Set<Long> invLevelIds = queryInvLevelIds(buildInvLevelsFilter(orgId, dimensionId, planType, filters));
        result.setTotal(invLevelIds.size());
        if (!invLevelIds.isEmpty()) {
            // ids is reused as the batch buffer. For example, 2500 ids with a batch size of 1000
            // run two full batches inside the loop and the remaining 500 in the tail call below.
            int batchSize = getBatchSize();
            Set<Long> ids = new HashSet<>(batchSize);
            for (Long id : invLevelIds) {
                ids.add(id);
                if (ids.size() >= batchSize) {
                    result.addFailReason(batchExecute(ids, selectors, cols, queryScheme, calcRuleList, factorId2Key,
                            updatePeriodFields, planType));
                    ids.clear();
                }
            }
            if (!ids.isEmpty()) {
                result.addFailReason(batchExecute(ids, selectors, cols, queryScheme, calcRuleList, factorId2Key,
                        updatePeriodFields, planType));
                ids.clear();
            }
        }
        if (result.getFailNum() > 0) {
            log.info("更新失败的水位信息：" + result.getFailReasonString());
        }
        return result;
    }

    /**
     * 获取并更新对应的期间相关字段，如果存在相同的则设置为同一值以提交提升性能
     */
    private static void updatePeriodFields(Map<String, Integer> planDay2PeriodMap, DynamicObject invLevel) {
        // Each supply day is a base-data reference whose value field holds the day number.
        DynamicObjectCollection supplyDays = invLevel.getDynamicObjectCollection("supplyday");
        List<Integer> planDays = new ArrayList<>(supplyDays.size());
        for (DynamicObject supplyDay : supplyDays) {
            planDays.add(supplyDay.getDynamicObject("fbasedataid").getInt("value"));
        }
        // 拼装字符串key：周期类型-供应天
        String dayKey = invLevel.getString("supplytype");
        // The key is supplytype followed by each day in entry order; for example, type T with days
        // 1 and 15 gives "T-1-15". Records with the same key reuse one order period from
        // planDay2PeriodMap, which lives for one batch.
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(dayKey);
        for (Integer planDay : planDays) {
            keyBuilder.append("-").append(planDay);
        }
        dayKey = keyBuilder.toString();
        if (!planDay2PeriodMap.containsKey(dayKey)) {
            // 如果不包含重新进行计算计划周期的值
            int orderPeriod = InvPlanHelper.getOrderPeriod(planDays, invLevel.getString("supplytype"));
            planDay2PeriodMap.put(dayKey, orderPeriod);
        }
        int orderPeriod = planDay2PeriodMap.get(dayKey);
        // 重新设置计划周期
        invLevel.set("orderperiod", orderPeriod);
        BigDecimal safeInvDays = invLevel.getBigDecimal("safeinvdays");
        BigDecimal leadTime = invLevel.getBigDecimal("leadtime");
        // 设置目标库存天数
        BigDecimal tarInvDays = new BigDecimal(orderPeriod).add(safeInvDays).add(leadTime);
        invLevel.set("tgtinvdays", tarInvDays);
    }

    /**
     * 构建查询库存水位的过滤条件。如果最初构建过筛选条件，则使用最初构建的筛选条件，如果最初条件为空则使用水位维度
     */
    private static List<QFilter> buildInvLevelsFilter(Long orgId, Long dimension, String planType,
            List<QFilter> filters) {
        // A null list is replaced so the default conditions can be added. A non-empty caller list
        // is returned untouched, and the scheme's dimension, plan type, enable and status
        // conditions are then not applied.
        if (filters == null) {
            filters = new ArrayList<>(2);
        }
        // When the caller passes a non-null empty list, the default conditions are added into that
        // same list.
        if (filters.isEmpty()) {
            QFilter qFilter = new QFilter("dimension", "=", dimension).and("mainplantype", "=", planType)
                    .and("enable", "=", "1").and("status", "=", "C");
            filters.add(qFilter);
            // The organization's base-data filter is added only when the service returns one.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", orgId);
            if (baseDataFilter != null) {
                filters.add(baseDataFilter);
            }
        }
        return filters;
    }

    /**
     * 根据库存水位主键集合查询水位信息
     */
    private static List<DynamicObject> queryInvpLevels(Set<Long> ids, Collection<String> selectedFields) {
        Set<String> distinctFields = new HashSet<>(selectedFields);
        // Dimension fields, dimension and mainplantype are loaded on top of the selectors, so
        // query rules that match on level fields can read them from the loaded record.
        distinctFields.addAll(DIMENSION_FIELD);
        distinctFields.add("dimension");
        distinctFields.add("mainplantype");
        // Field names are de-duplicated through the set before they are joined into the field
        // list.
        DynamicObject[] data = BusinessDataServiceHelper.load("invp_invlevel",
                String.join(",", distinctFields), new QFilter("id", "in", ids).toArray());
        // No matching rows yields an empty list, which batchExecute treats as nothing to save.
        if (data != null && data.length > 0) {
            return Arrays.stream(data).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * 构建FactorCalcRule对象
     */
    private static FactorCalcRule buildFactorCalcRule(DynamicObject levelUpdateEntry) {
        DynamicObject resultFactor = levelUpdateEntry.getDynamicObject("levelfactor");
        // 计算表达式
        String calcExpJson = levelUpdateEntry.getString("calcrulejson_tag");
        // The stored JSON is parsed into a CRCondition, whose expression string becomes the
        // formula text.
        CRCondition condition = SerializationUtils.fromJsonString(calcExpJson, CRCondition.class);
        String calcExp = condition.getExpression();
        // 计算因子
        DynamicObjectCollection factors = levelUpdateEntry.getDynamicObjectCollection("levelfactors");
        Set<Long> calcFactorSet = new HashSet<>(4);
        // Input factors come from the multi-select levelfactors entry; duplicates collapse in the
        // set.
        for (DynamicObject factor : factors) {
            calcFactorSet.add(factor.getLong("fbasedataid.id"));
        }
        return new FactorCalcRule((Long)resultFactor.getPkValue(), calcExp, calcFactorSet);
    }

    /**
     * 根据取数方案计算取数结果
     *
     * @param querySchemeMap
     *            取数方案与取数因子
     * @param invLevel
     *            库存水位
     * @return 取数因子与取数结果的映射
     */
    static Map<Long, Object> calcQueryScheme(Map<Long, List<Long>> querySchemeMap, DynamicObject invLevel) {
        Map<Long, Object> res = new HashMap<>(16);
        // Schemes are loaded through the cache by id. Since the map is keyed by id, fewer results
        // than requested means at least one scheme no longer exists, and the whole run stops.
        Map<Object, DynamicObject> querySchemes = BusinessDataServiceHelper.loadFromCache(
                "invp_queryschema", "id, number, enable, entryentity.queryrule, entryentity.nextstep",
                new QFilter("id", "in", querySchemeMap.keySet()).toArray());
        if (querySchemes.size() < querySchemeMap.size()) {
            throw new KDBizException(
                    ResManager.loadKDString("部分取数方案数据已不存在。", "INVP-W-226003", "scmc-invp-form"));
        }
        for (Map.Entry<Object, DynamicObject> entry : querySchemes.entrySet()) {
            DynamicObject querySchemeDym = entry.getValue();
            // 检查状态
            if (!querySchemeDym.getBoolean("enable")) {
                throwUnEnableKDExp(querySchemeDym.getDataEntityType().getDisplayName().getLocaleValue(),
                        querySchemeDym.getString("number"));
            }
            // The scheme's id maps back to the factors that take its value.
            List<Long> levelFactors = querySchemeMap.get(entry.getKey());
            DynamicObjectCollection rows = querySchemeDym.getDynamicObjectCollection("entryentity");
            Object value = null;
            // 执行取数规则
            for (DynamicObject row : rows) {
                DynamicObject queryRuleDym = row.getDynamicObject("queryrule");
                String nextstep = row.getString("nextstep");
                Object ruleValue = calcQueryRuleValue(queryRuleDym.getPkValue(), invLevel);
                if (ruleValue != null) {
                    // A DynamicObject result, such as base data, is stored as its primary key.
                    value = getPkValue(ruleValue);
                    break;
                }
                if ("B".equals(nextstep)) {
                    // 略过后面的步骤，跳出选择下一个取数方案
                    break;
                }
            }
            // When no rule yields a value, the scheme's factors are left out of the map, so their
            // fields keep whatever the level already holds.
            if (value != null) {
                for (Long levelFactor : levelFactors) {
                    res.put(levelFactor, value);
                }
            }
        }
        return res;
    }

    /**
     * 执行取数规则
     *
     * @param queryRulePk
     *            取数规则主键
     * @param invLevel
     *            库存水位
     * @return 一条数据表的数据
     */
    private static Object calcQueryRuleValue(Object queryRulePk, DynamicObject invLevel) {
        // The rule is loaded from cache with the fields in queryRuleSelectedFields; a disabled
        // rule aborts the whole update.
        DynamicObject queryRule = BusinessDataServiceHelper.loadSingleFromCache(queryRulePk,
                "invp_queryrule", queryRuleSelectedFields);
        if (!queryRule.getBoolean("enable")) {
            throwUnEnableKDExp(queryRule.getDataEntityType().getDisplayName().getLocaleValue(),
                    queryRule.getString("number"));
        }
        String srcEntity = queryRule.getString("srcentity.number");
        String srcFieldKey = queryRule.getString("srcfieldkey");
        // 源单据上过滤条件
        QFilter srcFilter = QFilterHelper.parseQFilter(srcEntity, queryRule.getString("srcfilterjson_tag"));
        // 拼装库存水位的条件
        QFilter filter = buildQFilterByLevel(invLevel, queryRule);
        String orderFields = InvpQuerySchemaHelper.buildOrderFields(queryRule);
        Object value = null;
        // The query is limited to one row sorted by the rule's order fields, so value is the first
        // source row in that order, or null when no row matches.
        DataSet dataSet = QueryServiceHelper.queryDataSet(InvpLevelUpdateSchemeHelper.class.getName(), srcEntity,
                srcFieldKey, filter.and(srcFilter).toArray(), orderFields, 1);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                value = row.get(srcFieldKey);
            }
        } catch (Exception e) {
            log.error("发生未知异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        } finally {
            // Closing in finally releases the data set even when reading a row throws.
            dataSet.close();
        }
        return value;
    }

    /**
     * 拼装QFilter，从水位匹配字段和源单据匹配字段拼装条件
     */
    private static QFilter buildQFilterByLevel(DynamicObject invLevel, DynamicObject queryRule) {
        // 步骤匹配产生的筛选条件
        QFilter qFilter = InvpQuerySchemaHelper.buildQFilter(invLevel, queryRule);
        // 拼接库存水位维度
        QFilter levelFilter = null;
        // Each levelentity row with both keys set adds one equality; for example, levelkey L and
        // levelsrckey S give S = the primary key of the level's L value. These conditions are
        // ANDed together and then onto the match filter.
        DynamicObjectCollection rows = queryRule.getDynamicObjectCollection("levelentity");
        for (DynamicObject row : rows) {
            String levelField = row.getString("levelkey");
            String srcField = row.getString("levelsrckey");
            if (StringUtils.isNotEmpty(srcField) && StringUtils.isNotEmpty(levelField)) {
                Object value = getPkValue(invLevel.get(levelField));
                QFilter filter = new QFilter(srcField, "=", value);
                levelFilter = levelFilter == null ? filter : levelFilter.and(filter);
            }
        }
        return qFilter.and(levelFilter);
    }

    /**
     * 按计算规则顺序执行计算公式，前面的计算结果参与后面的计算
     *
     * @param factorCalcRules
     *            计算规则
     * @param invLevel
     *            库存水位
     * @param factorId2Key
     *            因子ID与水位字段的映射关系
     * @return 水位字段与计算结果的映射
     */
    private static Map<String, Object> calcFormula(List<FactorCalcRule> factorCalcRules, DynamicObject invLevel,
            Map<Long, String> factorId2Key) {
        // Inputs start from the level's current field values, which already include the values
        // written by the query schemes in batchExecute.
        Map<Long, Object> paramValue = getFactorsValue(invLevel, factorId2Key);
        Map<String, Object> calValue = new HashMap<>(factorCalcRules.size());
        for (FactorCalcRule factorCalcRule : factorCalcRules) {
            Object value = InvpCalcRuleHelper.calc(paramValue, factorCalcRule);
            Long factorId = factorCalcRule.getResultFactorId();
            // Writing each result back into paramValue lets a later rule use an earlier rule's
            // output; for example, if rule one sets factor 5 and rule two reads factor 5, rule two
            // sees the new value.
            paramValue.put(factorId, value);
            String fieldKey = factorId2Key.get(factorId);
            // A result whose factor has no mapped field is kept only for later rules and is not
            // written to the level.
            if (StringUtils.isNotEmpty(fieldKey)) {
                calValue.put(fieldKey, value);
            }
        }
        return calValue;
    }

    /**
     * 获取库存水位上各因子对应字段的当前值
     *
     * @param invLevel
     *            库存水位
     * @param factorKey
     *            因子ID与水位字段的映射关系
     * @return 因子ID与字段值的映射
     */
    private static Map<Long, Object> getFactorsValue(DynamicObject invLevel, Map<Long, String> factorKey) {
        Map<Long, Object> res = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : factorKey.entrySet()) {
            Long factorId = entry.getKey();
            String fieldKey = entry.getValue();
            // Factors with no field key are skipped, so such a formula input is absent from the
            // parameter map.
            if (StringUtils.isNotEmpty(fieldKey)) {
                res.put(factorId, invLevel.get(fieldKey));
            }
        }
        return res;
    }

    /**
     * 获取值的主键,即将DynamicObject变量转化为实际主键
     */
    private static Object getPkValue(Object value) {
        // Anything that is not a DynamicObject, including null, is returned as is.
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getPkValue();
        }
        return value;
    }

    /**
     * 使用因子字段映射更新水位
     */
    private static void updateInvLevel(DynamicObject invLevel, Map<Long, Object> factorValue,
            Map<Long, String> factorId2Key) {
        // Factor ids are translated to field keys, and values for factors without a key are
        // dropped.
        Map<String, Object> fieldKey2Value = new HashMap<>(factorValue.size());
        for (Map.Entry<Long, Object> entry : factorValue.entrySet()) {
            String fieldKey = factorId2Key.get(entry.getKey());
            if (StringUtils.isNotEmpty(fieldKey)) {
                fieldKey2Value.put(fieldKey, entry.getValue());
            }
        }
        updateInvLevel(invLevel, fieldKey2Value);
    }

    /**
     * 使用字段名与值更新水位
     */
    private static void updateInvLevel(DynamicObject invLevel, Map<String, Object> fieldValues) {
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            // Fields are set in map iteration order, which is unordered for these HashMaps.
            invLevel.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 抛出异常
     *
     * @param entityName
     *            实体名称
     * @param number
     *            编码
     */
    private static void throwUnEnableKDExp(String entityName, String number) {
        // Always throws; callers rely on this to stop processing at a disabled scheme, query
        // scheme or query rule.
        throw new KDBizException(ResManager.loadKDString("{0}（编码为：{1}）已被禁用，请检查。",
                "InvpLevelUpdateSchemeHelper_0", "scmc-invp-form", entityName, number));
    }

    /**
     * 解析保存、提交、审核后的错误信息
     *
     * @param opResult
     *            保存、提交、审核后的返回对象
     * @return 操作失败后的错误信息
     */
    public static String parseOperationResultFailInfo(OperationResult opResult) {
        StringBuilder msg = new StringBuilder();
        // The overall message comes first, then each error or validation message, each followed by
        // CRLF; with no messages the result is an empty string.
        if (StringUtils.isNotEmpty(opResult.getMessage())) {
            msg.append(opResult.getMessage()).append("\r\n");
        }
        for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
            msg.append(info.getMessage()).append("\r\n");
        }
        return msg.toString();
    }

    /**
     * Collects the ids of every matching level record with no ordering or paging; the set removes
     * duplicate ids.
     */
    private static Set<Long> queryInvLevelIds(List<QFilter> filters) {
        Set<Long> invLevelIds = new HashSet<>(128);
        DataSet ds = QueryServiceHelper.queryDataSet("InvpLevelUpdateSchemeHelper#query",
                "invp_invlevel", "id", filters.toArray(new QFilter[0]), null);
        // An empty result set is closed and returns right away with an empty set.
        if (ds.isEmpty()) {
            ds.close();
            return new HashSet<>(0);
        } else {
            // A non-empty data set is closed in finally whether or not reading fails; the catch
            // only rethrows.
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    invLevelIds.add(row.getLong("id"));
                }
            } catch (Exception e) {
                throw e;
            } finally {
                ds.close();
            }
            return invLevelIds;
        }
    }

    /**
     * 获取数据库参数中的批处理数量，默认1000
     */
    private static int getBatchSize() {
        // The default of 1000 applies when the parameter row is missing or its value cannot be
        // parsed; for example, a null or non-numeric value makes parseInt throw, and the error is
        // only logged.
        int batchSize = 1000;
        DynamicObject batchParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
                "value", new QFilter("key", "=", "invp_batch_size").toArray());
        if (batchParam != null) {
            String value = batchParam.getString("value");
            try {
                batchSize = Integer.parseInt(value);
            } catch (Exception e) {
                log.error("转换发生异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return batchSize;
    }

    /**
     * 批量执行
     *
     * @param ids
     *            水位id集合
     * @param selectors
     *            需要加载的字段
     * @param cols
     *            水位更新方案计算规则分录
     * @param queryScheme
     *            取数方案集合
     * @param calcRuleList
     *            计算公式表达式集合
     * @param factorId2Key
     *            水位因子与水位业务字段名称的映射
     * @param updatePeriodFields
     *            是否更新期间相关字段
     * @param planType
     *            计划策略
     * @return 更新错误信息集合
     */
    private static Map<Long, String> batchExecute(Set<Long> ids, Set<String> selectors, DynamicObjectCollection cols,
            Map<Long, List<Long>> queryScheme, List<FactorCalcRule> calcRuleList, Map<Long, String> factorId2Key,
            boolean updatePeriodFields, String planType) {
        // Validation failure reasons keyed by level id; an empty map means every loaded level in
        // the batch was passed to save.
        Map<Long, String> res = new HashMap<>(16);
        // 查询水位数据
        List<DynamicObject> invLevels = queryInvpLevels(ids, selectors);
        // 逐个处理库存水位
        if (invLevels.size() > 0) {
            // Order-period cache shared only by the levels in this batch.
            Map<String, Integer> planDay2PeriodMap = new HashMap<>(16);
            for (Iterator<DynamicObject> iterator = invLevels.iterator(); iterator.hasNext(); ) {
                DynamicObject invLevel = iterator.next();
                if (updatePeriodFields && "D".equals(planType)) {
                    updatePeriodFields(planDay2PeriodMap, invLevel);
                }
                // Holds only this level's query-scheme results; formula results are applied
                // separately.
                Map<Long, Object> levelFactor2Value = new HashMap<>(cols.size());
                // 执行取数方案
                if (!queryScheme.isEmpty()) {
                    levelFactor2Value.putAll(calcQueryScheme(queryScheme, invLevel));
                }
                boolean hasCalcRule = !calcRuleList.isEmpty();
                // Query results are written to the level before formulas run, because calcFormula
                // reads its inputs from the level's fields.
                updateInvLevel(invLevel, levelFactor2Value, factorId2Key);
                // 执行公式
                if (hasCalcRule) {
                    // 执行计算公式
                    Map<String, Object> result = calcFormula(calcRuleList, invLevel, factorId2Key);
                    updateInvLevel(invLevel, result);
                }
                // 验证
                if ("B".equals(planType)) {
                    // A failing level is removed through the iterator, which keeps it out of the
                    // save while the loop continues; its id maps to its number followed by the
                    // message.
                    String errorMsg = validateMaxAndMin(invLevel);
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        res.put((Long)invLevel.getPkValue(),
                                invLevel.getString("number").concat("：").concat(errorMsg));
                        // 验证不通过，不保存
                        iterator.remove();
                    }
                }
            }
            // 保存
            if (!invLevels.isEmpty()) {
                // All remaining levels of the batch are saved in one call; if every level failed
                // validation, nothing is saved.
                SaveServiceHelper.save(invLevels.toArray(new DynamicObject[0]));
            }
        }
        return res;
    }

    /**
     * 校验字段最大最小库存
     *
     */
    private static String validateMaxAndMin(DynamicObject invLevel) {
        // 【1】校验数值大小：0<=x<=999999999
        // 最大库存
        BigDecimal max = invLevel.getBigDecimal("max");
        // The range is 0 to 999999999 inclusive, and max is checked before min, so only the first
        // failing field is reported.
        if (!(BigDecimal.ZERO.compareTo(max) <= 0 && MAX_VALUE.compareTo(max) >= 0)) {
            return ResManager.loadKDString("字段“{0}”值需要大于0，小于999999999。", "InvpInvLevelSaveValidator_3", "scmc-invp-form",
                    "max");
        }
        // 最小库存
        BigDecimal min = invLevel.getBigDecimal("min");
        if (!(BigDecimal.ZERO.compareTo(min) <= 0 && MAX_VALUE.compareTo(min) >= 0)) {
            return ResManager.loadKDString("字段“{0}”值需要大于0，小于999999999。", "InvpInvLevelSaveValidator_3", "scmc-invp-form",
                    "min");
        }
        // 【2】校验最大库存是否大于最小库存
        if (min.compareTo(max) > 0) {
            // Equal values pass: max 10 with min 20 returns this message, while max 10 with min 10
            // does not.
            return ResManager.loadKDString("计算后的最大库存{0}小于最小库存{1}。", "INVP-W-840346",
                    "scmc-invp-form", max, min);
        }
        // null marks a valid level; batchExecute tests the result with isNotEmpty.
        return null;
    }

}
