/*
 * Loads supply records for a planning run and groups them by org and match key into ctx. For
 * real-time inventory balance, one query runs per supply-policy org using that org's policy
 * filters and priority order, and rows are filed under that org only. Every other source is
 * queried once, merged and sorted by supply date and then by source order, and each row is filed
 * under every policy org. getSupplyBillData applies the source's configured filter, a range filter
 * built from ctx's calculation range and the calendar's date window. It then evaluates formulas,
 * builds the flexmetricid match key and projects the rows to ctx's supply fields plus
 * originbaseqty. The calculation range and plan calendar must already be in ctx.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.func.ExpressionCalcFunc;
import kd.scmc.invp.business.func.MatchDimensionTransFunc;
import kd.scmc.invp.business.func.SupplyOrderFunc;
import kd.scmc.invp.business.pojo.FieldMapConf;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.InvSupplyPolicy;
import kd.scmc.invp.business.pojo.MatchMappingConfig;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.pojo.SupplyModel;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.helper.InvPlanHelper;

public class InvPlanGetSupplyData extends AbstractInvPlanStep {

    @Override
    public void innerExecute() {
        getSupplyData();
    }

    /**
     * 获取所有源数据后将应该的数据存入javabean中
     */
    private void getSupplyData() {
        // 获取供应数据源及各组织的供应策略
        InvPlanScheme scheme = ctx.getScheme();
        List<String> supplyDsList = scheme.getSupplyDsList();
        Map<Long, InvSupplyPolicy> supplyPolicyMap = scheme.getSupplyPolicyMap();

        //entryId, 行值；orgId$flexmetricid, List<行值>
        Map<Long, Object[]> id2ValueArrMap = new HashMap<>();
        Map<String, List<Object[]>> supplyBillMap = new HashMap<>();

        // Real-time balance is queried per org because both its filter and its sort order depend
        // on that org's supply policy.
        if (supplyDsList.contains("im_inv_realbalance")) {
            supplyPolicyMap.forEach((orgId, supplyPolicy) -> {
                DataSet dataSet = getSupplyBillData(supplyPolicy, "im_inv_realbalance");
                processSupplyData(id2ValueArrMap, supplyBillMap, dataSet, orgId);
            });
        }

        // The balance source is taken out of the list so the loop below handles only the remaining
        // sources.
        supplyDsList.remove("im_inv_realbalance");
        DataSet allDataSet = null;
        for (int i = 0; i < supplyDsList.size(); i++) {
            String entityNum = supplyDsList.get(i);
            DataSet dataSet = getSupplyBillData(null, entityNum);
            // entityorder holds the source's list position as text, for example "1" for the second
            // source, so rows with the same supply date keep the configured source order.
            dataSet = dataSet.addField(i + "", "entityorder");
            allDataSet = InvPlanHelper.mergeDataSet(allDataSet, dataSet);
        }

        if (allDataSet != null) {
            allDataSet = allDataSet.orderBy(new String[]{"supplydate", "entityorder"});
            // The column is dropped after sorting so the rows match the field index map, which was
            // built before this column was added.
            allDataSet = allDataSet.removeFields(new String[]{"entityorder"});
            for (Row row : allDataSet) {
                processDataCount++;
                Object[] valueArr = RowUtil.toArray(row);
                Long entryId = row.getLong("billentryid");
                // If a bill entry id has already been seen, including among the balance rows, the
                // earlier array is reused so all lists share one object for that entry.
                id2ValueArrMap.putIfAbsent(entryId, valueArr);
                Object[] rowValue = id2ValueArrMap.get(entryId);

                String matchKey = row.getString("flexmetricid");
                // Rows from these sources are filed under every policy org; for example, with orgs
                // 1 and 2 and key K, the same array goes into "1$K" and "2$K".
                for (Long orgId : supplyPolicyMap.keySet()) {
                    if (!supplyBillMap.containsKey(orgId + "$" + matchKey)) {
                        supplyBillMap.put(orgId + "$" + matchKey, new ArrayList<>());
                    }
                    supplyBillMap.get(orgId + "$" + matchKey).add(rowValue);
                }
            }
        }
        // Only the lookup by entry id is cleared; the grouped lists still hold the arrays.
        id2ValueArrMap.clear();
        infoMsgBuilder.append(InvPlanHelper.loadKDString("成功获取供应数据，共计 {0} 条记录。",
                "InvPlanGetSupplyData_0", processDataCount));

        ctx.setSupplyBillMap(supplyBillMap);
    }

    /**
     * 解析供应单据数据
     */
    private void processSupplyData(Map<Long, Object[]> id2ValueArrMap, Map<String, List<Object[]>> supplyBillMap,
                                   DataSet dataSet, Long orgId) {
        // processDataCount counts every row read, including rows whose entry id was already
        // present.
        for (Row row : dataSet) {
            processDataCount++;
            Object[] valueArr = RowUtil.toArray(row);
            Long entryId = row.getLong("billentryid");
            id2ValueArrMap.putIfAbsent(entryId, valueArr);
            Object[] rowValue = id2ValueArrMap.get(entryId);

            String matchKey = row.getString("flexmetricid");
            if (!supplyBillMap.containsKey(orgId + "$" + matchKey)) {
                supplyBillMap.put(orgId + "$" + matchKey, new ArrayList<>());
            }
            supplyBillMap.get(orgId + "$" + matchKey).add(rowValue);
        }
    }

    /**
     * 获取单个单据实体的单据内容
     *
     * @param supplyPolicy 供货策略
     * @param entityNum 单据实体编码
     */
    private DataSet getSupplyBillData(InvSupplyPolicy supplyPolicy, String entityNum) {
        InvPlanScheme scheme = ctx.getScheme();
        SupplyModel supplyModel = scheme.getSupplyModel();
        List<String> selectorFields = ctx.getSupplyFields();

        FieldMapConf fieldMapConf = supplyModel.getFieldMapConf(entityNum);
        // The database selector is derived from ctx's supply field list through this source's
        // field mapping.
        String selectors = fieldMapConf.getMatchSelector(selectorFields);

        List<QFilter> filters = getFilters(supplyModel, supplyPolicy, entityNum);

        // In debug mode the entity and each non-null filter are written to the info message.
        if (ctx.isDebugMode()) {
            infoMsgBuilder.append("entityNum:").append(entityNum).append("\n").append("supplyFilter:\n");
            for (QFilter qFilter : filters) {
                if (qFilter != null) {
                    infoMsgBuilder.append(qFilter).append("\n");
                }
            }
        }

        // db获取的字段：selector，计算的字段：selectorFields
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selectors,
                filters.toArray(new QFilter[0]), "");
        // This row meta describes the queried columns and is the one both map functions are built
        // with.
        RowMeta rowMeta = dataSet.getRowMeta();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);

        // Formula and condition expressions are evaluated first, then flexmetricid is built from
        // the supply model fields of the demand-to-supply match configuration.
        dataSet = dataSet.map(
                new ExpressionCalcFunc(dataEntityType, rowMeta, fieldMapConf.getFormulaMap(),
                        fieldMapConf.getCondExpressionMap()))
                .map(new MatchDimensionTransFunc(rowMeta, scheme.getDemand2SupplyMatchCof()
                        .getFields("invp_supply_model"), "flexmetricid"));

        // Balance rows get four priority columns seeded with -1, which SupplyOrderFunc fills from
        // the org's policy. The row meta is refreshed first because the columns changed, and the
        // rows are then sorted by type, status, priority and supply priority.
        if (entityNum.equals("im_inv_realbalance")) {
            dataSet = dataSet.addFields(new String[] { "-1", "-1", "-1", "-1" }, new String[] { "priority",
                    "supplypriority", "invstatuspriority", "invtypepriority" });
            rowMeta = dataSet.getRowMeta();
            dataSet = dataSet.map(new SupplyOrderFunc(rowMeta, supplyPolicy));
            dataSet = dataSet.orderBy(
                    new String[] { "invtypepriority", "invstatuspriority", "priority", "supplypriority" });
        }

        // Only the configured supply fields are kept, in that order, and originbaseqty is added
        // holding the value of baseqty.
        dataSet = dataSet.select(selectorFields.toArray(new String[0]));
        dataSet = dataSet.addField("baseqty", "originbaseqty");

        // The index map is built once, from the first source queried; later sources produce the
        // same columns through the same select and added field.
        if (ctx.getSupplyFieldIndexMap() == null) {
            // 获取字段和下标对应关系
            ctx.setSupplyFieldIndexMap(InvPlanHelper.getFieldIndexMap(dataSet.getRowMeta()));
        }

        return dataSet;
    }

    private List<QFilter> getFilters(SupplyModel supplyModel, InvSupplyPolicy supplyPolicy, String entityNum) {
        List<QFilter> filters = new ArrayList<>();
        FieldMapConf fieldMapConf = supplyModel.getFieldMapConf(entityNum);

        // 数据源配置中配置的过滤条件
        QFilter dataSourceFilter = supplyModel.getDataSourceFilter(entityNum);
        filters.add(dataSourceFilter);

        // 若是实时物资余额单据，则添加供应策略过滤条件
        if (entityNum.equals("im_inv_realbalance")) {
            String storageOrgField = fieldMapConf.getFieldMap().get("invorg");
            String warehouseField = fieldMapConf.getFieldMap().get("supplywarehouse");
            String locationField = fieldMapConf.getFieldMap().get("supplylocation");
            String storeStateField = fieldMapConf.getFieldMap().get("invstatus");
            String storeTypeField = fieldMapConf.getFieldMap().get("invtype");

            List<QFilter> policyFilterList = supplyPolicy.getPolicyFilterList(storageOrgField, warehouseField,
                    locationField, storeTypeField, storeStateField, entityNum);
            filters.addAll(policyFilterList);
        }

        QFilter rangeFilter = getRangeFilter(fieldMapConf);
        if (rangeFilter != null) {
            filters.add(rangeFilter);
        }
        QFilter dateFilter = getDateFilter(fieldMapConf);
        if (dateFilter != null) {
            filters.add(dateFilter);
        }

        return filters;
    }

    /**
     * 获取各维度可用值范围过滤条件
     */
    private QFilter getRangeFilter(FieldMapConf fieldMapConf) {
        MatchMappingConfig demand2LevelMatchCof = ctx.getScheme().getDemand2LevelMatchCof();
        Map<String, String> target2SourceMap = demand2LevelMatchCof.getFieldMap("invp_invlevel", "invp_demand_model");
        Map<String, String> demand2SupMap = ctx.getScheme().getDemand2SupplyMatchCof().getFieldMap("invp_demand_model", "invp_supply_model");
        Map<String, String> fieldMap = fieldMapConf.getFieldMap();

        Map<String, Map<String, Object>> calRange = ctx.getCalRange();
        // 只按照字段分别取范围值，如：（item1=1&&item2=6）&&（item1=3&&item2=10）-> item1=1,3&&item2=6,10
        Map<String, Set<Object>> valueMap = new HashMap<>();
        // Each column of the range is traced from level field to demand field, then to supply
        // model field, then to this source's column; columns lacking any link are skipped.
        for (Map<String, Object> range : calRange.values()) {
            range.forEach((field, value) -> {
                String demandField = target2SourceMap.get(field);
                if (demand2SupMap.containsKey(demandField)) {
                    String supplyField = fieldMap.get(demand2SupMap.get(demandField));
                    if (!StringUtils.isEmpty(supplyField)) {
                        if (!valueMap.containsKey(supplyField)) {
                            valueMap.put(supplyField, new HashSet<>());
                        }
                        valueMap.get(supplyField).add(value);
                    }
                }
            });
        }
        QFilter rangeFilter = null;
        // The result is an AND of one IN condition per mapped column, or null when no column
        // mapped, in which case no range filter is added.
        if (!valueMap.isEmpty()) {
            for (Map.Entry<String, Set<Object>> valueEntry : valueMap.entrySet()) {
                if (rangeFilter == null) {
                    rangeFilter = new QFilter(valueEntry.getKey(), "in", valueEntry.getValue());
                    continue;
                }
                rangeFilter = rangeFilter.and(valueEntry.getKey(), "in", valueEntry.getValue());
            }
        }
        return rangeFilter;
    }

    /**
     * 获取按照日期范围过滤条件
     */
    private QFilter getDateFilter(FieldMapConf fieldMapConf) {
        String dateField = fieldMapConf.getFieldMap().get("supplydate");
        // A source without a supplydate mapping gets no date restriction.
        if (StringUtils.isEmpty(dateField)) {
            return null;
        }
        PlanCalendar planCalendar = ctx.getPlanCalendar();
        Date supplyStartDate = planCalendar.getSupplyStartDate();
        Date endDate = planCalendar.getEndDate();
        // Both ends of the window are inclusive, running from the calendar's supply start date to
        // its end date.
        return new QFilter(dateField, ">=", supplyStartDate)
                .and(dateField, "<=", endDate);
    }
}
