/*
 * Queries every demand data source listed on the scheme, using that source's field mapping plus
 * org, calculation-range and date filters, and turns each result into demand model fields. It
 * merges all sources, sorts them once by the scheme's demand order and groups the rows under an
 * org$flexmetricid key. It reads the scheme, demand fields, calculation range and plan calendar
 * from ctx, so those must be set first. It leaves ctx holding the grouped rows and the demand
 * field index map, and processDataCount ends as the total row count.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.func.ExpressionCalcFunc;
import kd.scmc.invp.business.func.MatchDimensionTransFunc;
import kd.scmc.invp.business.pojo.DemandModel;
import kd.scmc.invp.business.pojo.FieldMapConf;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * Loads demand rows from each demand data source of the scheme, in the scheme's demand order, and
 * groups them under the key orgId$flexmetricid that the supply rows use.
 */
public class InvPlanGetDemandData extends AbstractInvPlanStep {

    @Override
    public void innerExecute() {
        getDemandData();
    }

    private void getDemandData() {
        InvPlanScheme scheme = ctx.getScheme();
        List<String> demandDsList = scheme.getDemandDsList();
        // Stays null when the scheme lists no demand source, and the map below is then stored
        // empty.
        DataSet allDataSet = null;
        for (String entityNum : demandDsList) {
            allDataSet = InvPlanHelper.mergeDataSet(allDataSet, getDemandBillData(entityNum));
        }
        Map<String, List<Object[]>> demandBillMap = new LinkedHashMap<>();
        if (allDataSet != null) {
            // Sorting runs after all sources are merged, so the demand order holds across sources
            // and not only within each one.
            allDataSet = allDataSet.orderBy(scheme.getDemandOrder());
            for (Row row : allDataSet) {
                processDataCount++;
                // Example: org 100 with flexmetricid abc gives key 100$abc. The LinkedHashMap
                // keeps keys in first-seen order, and each list keeps the sorted row order.
                String matchKey = row.getString("org") + "$" + row.getString("flexmetricid");
                demandBillMap.computeIfAbsent(matchKey, key -> new ArrayList<>()).add(RowUtil.toArray(row));
            }
        }
        infoMsgBuilder.append(InvPlanHelper.loadKDString("成功获取需求数据，共计 {0} 条记录。",
                "InvPlanGetDemandData_0", processDataCount));
        ctx.setDemandBillMap(demandBillMap);
    }

    /**
     * One source's rows as demand model fields, with the supply match key in flexmetricid and
     * the level match key in invlevelmatchkey; originqty keeps the loaded qty.
     */
    private DataSet getDemandBillData(String entityNum) {
        InvPlanScheme scheme = ctx.getScheme();
        DemandModel demandModel = scheme.getDemandModel();
        // Every source is projected onto this same demand field list, which is what lets their
        // datasets be merged.
        List<String> selectorFields = ctx.getDemandFields();
        FieldMapConf fieldMapConf = demandModel.getFieldMapConf(entityNum);

        List<QFilter> filters = new ArrayList<>();
        filters.add(demandModel.getDataSourceFilter(entityNum));
        // The org filter is built on whatever source field is mapped to the model's org.
        filters.add(scheme.getDemandOrgFilter(fieldMapConf.getFieldMap().get("org")));
        // This filter and the date filter can be null when no field is mapped.
        filters.add(getRangeFilter(fieldMapConf));
        filters.add(getDateFilter(fieldMapConf));

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum,
                fieldMapConf.getMatchSelector(selectorFields), filters.toArray(new QFilter[0]), "");
        RowMeta rowMeta = dataSet.getRowMeta();
        // All three transforms use the row meta read before mapping. The expression step runs
        // first, so the two key steps see its computed values. One key is built from the supply
        // match fields and one from the level match fields.
        dataSet = dataSet.map(new ExpressionCalcFunc(MetadataServiceHelper.getDataEntityType(entityNum), rowMeta,
                        fieldMapConf.getFormulaMap(), fieldMapConf.getCondExpressionMap()))
                .map(new MatchDimensionTransFunc(rowMeta, scheme.getDemand2SupplyMatchCof()
                        .getFields("invp_demand_model"), "flexmetricid"))
                .map(new MatchDimensionTransFunc(rowMeta, scheme.getDemand2LevelMatchCof()
                        .getFields("invp_demand_model"), "invlevelmatchkey"));
        // Narrows the row to the demand model fields and drops source-only columns.
        dataSet = dataSet.select(selectorFields.toArray(new String[0]));
        // originqty feeds srcdemandqty in the match detail, while qty feeds demandqty, as
        // DEMAND_2_MATCH maps them.
        dataSet = dataSet.addField("qty", "originqty");
        // Set from the first source only; every source has the same selected fields plus
        // originqty, so one index map fits all rows.
        if (ctx.getDemandFieldIndexMap() == null) {
            ctx.setDemandFieldIndexMap(InvPlanHelper.getFieldIndexMap(dataSet.getRowMeta()));
        }
        return dataSet;
    }

    /**
     * The calculation range's level values, mapped to this source's fields.
     */
    private QFilter getRangeFilter(FieldMapConf fieldMapConf) {
        // Maps each inventory level field to the demand model field it matches.
        Map<String, String> level2DemandMap = ctx.getScheme().getDemand2LevelMatchCof().getFieldMap("invp_invlevel", "invp_demand_model");
        Map<String, Set<Object>> valueMap = new HashMap<>();
        for (Map<String, Object> range : ctx.getCalRange().values()) {
            range.forEach((field, value) -> {
                // Resolves a level field to a demand model field and then to this source's own
                // field. Range fields with no such chain are skipped.
                String sourceField = fieldMapConf.getFieldMap().get(level2DemandMap.get(field));
                if (!StringUtils.isEmpty(sourceField)) {
                    // Values from all ranges are pooled per field. For example, ranges {material
                    // 1, warehouse 7} and {material 2, warehouse 8} give material in {1,2} and
                    // warehouse in {7,8}, which also lets the pair (1,8) through.
                    valueMap.computeIfAbsent(sourceField, key -> new HashSet<>()).add(value);
                }
            });
        }
        QFilter rangeFilter = null;
        for (Map.Entry<String, Set<Object>> valueEntry : valueMap.entrySet()) {
            QFilter filter = new QFilter(valueEntry.getKey(), "in", valueEntry.getValue());
            rangeFilter = rangeFilter == null ? filter : rangeFilter.and(filter);
        }
        // Null when no range field maps to a field of this source.
        return rangeFilter;
    }

    /**
     * Demand dates from the requirement start date to the plan end date, both included.
     */
    private QFilter getDateFilter(FieldMapConf fieldMapConf) {
        String dateField = fieldMapConf.getFieldMap().get("demanddate");
        // A source without a mapped demand date is not limited by date.
        if (StringUtils.isEmpty(dateField)) {
            return null;
        }
        PlanCalendar planCalendar = ctx.getPlanCalendar();
        Date requireStartDate = planCalendar.getRequireStartDate();
        // Both bounds are inclusive and come from the plan calendar set in the prepare step.
        return new QFilter(dateField, ">=", requireStartDate).and(dateField, "<=", planCalendar.getEndDate());
    }
}
