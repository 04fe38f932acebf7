/*
 * Builds the match-detail report data. It reads invp_match_detail entry rows for the chosen
 * calculation number, plan organization and material in entry seq order, then passes them through
 * reduceGroup to MatchDetailCalFunction together with a supply-to-demand field map. The
 * demand-side columns are then renamed to the report's column names. An empty query result is
 * returned as is, skipping both the grouping and the renaming.
 */
package kd.scmc.invp.report.matchdetail;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.invp.report.matchdetail.func.MatchDetailCalFunction;

public class InvpMatchDetailRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Used as the algo key for queryDataSet, which identifies this query by class name.
     */
    public static final String ALGO_KEY = InvpMatchDetailRptQueryPlugin.class.getName();

    /**
     * Maps demand-side column aliases to report column names; selectFields turns each pair into a
     * "source as target" clause.
     */
    private static Map<String, String> demandToRptMap = new HashMap<>(16);
    /**
     * Maps each supply-side alias to its demand-side counterpart and is passed unchanged to
     * MatchDetailCalFunction; invlevel has no supply entry.
     */
    private static Map<String, String> supplyToDemandMap = new HashMap<>(16);

    static {
        demandToRptMap.put("material", "material");
        demandToRptMap.put("baseunit", "baseunit");
        demandToRptMap.put("demandorg", "org");
        demandToRptMap.put("demanddate", "date");
        demandToRptMap.put("dembilltype", "billtype");
        demandToRptMap.put("billno", "billno");
        demandToRptMap.put("dembillseq", "billseq");
        demandToRptMap.put("demandwarehouse", "warehouse");
        demandToRptMap.put("demandbillid", "billid");
        demandToRptMap.put("invlevel", "invlevel");

        supplyToDemandMap.put("material", "material");
        supplyToDemandMap.put("baseunit", "baseunit");
        supplyToDemandMap.put("supplyorg", "demandorg");
        supplyToDemandMap.put("supplydate", "demanddate");
        supplyToDemandMap.put("supplybilltype", "dembilltype");
        supplyToDemandMap.put("supplybillno", "billno");
        supplyToDemandMap.put("supplybillseq", "dembillseq");
        supplyToDemandMap.put("warehouse", "demandwarehouse");
        supplyToDemandMap.put("supplybillid", "demandbillid");
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extraParam) throws Throwable {
        // 过滤条件
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject planOrg = filterInfo.getDynamicObject("planorg");
        String calNum = filterInfo.getString("calcnum");
        DynamicObject material = filterInfo.getDynamicObject("materialnum");

        // The three conditions are ANDed, so only rows of one calculation run, one org and one
        // material are read.
        QFilter filter = new QFilter("plancalnum", "=", calNum);
        filter.and("planorg.id", "=", planOrg.getPkValue());
        filter.and("entryentity.material", "=", material.getPkValue());

        // Each entry field gets a flat alias so the two maps and the final select can refer to it
        // by name; type starts as an empty string constant column.
        String selectFields = "entryentity.material material," +
                "entryentity.baseunit baseunit," +
                "entryentity.invlevel invlevel," +
                "entryentity.demandorg demandorg," +
                "entryentity.demandwarehouse demandwarehouse," +
                "entryentity.demanddate demanddate," +
                "entryentity.dembilltype dembilltype," +
                "entryentity.billno billno," +
                "entryentity.dembillseq dembillseq," +
                "entryentity.demandbillid demandbillid," +
                "entryentity.supplyorg supplyorg," +
                "entryentity.warehouse warehouse," +
                "entryentity.supplydate supplydate," +
                "entryentity.supplybillid supplybillid," +
                "entryentity.supplybilltype supplybilltype," +
                "entryentity.supplybillno supplybillno," +
                "entryentity.supplybillseq supplybillseq," +
                "entryentity.srcdemandqty srcdemandqty," +
                "entryentity.demandqty demandqty," +
                "entryentity.supplyqty supplyqty," +
                "'' type";

        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "invp_match_detail", selectFields, filter.toArray(), "entryentity.seq");
        // Returning early skips building the calculation function when there are no rows.
        if (dataSet.isEmpty()) {
            return dataSet;
        }
        // The function's output must still carry the demand-side aliases, srcdemandqty, demandqty
        // and type, because selectFields selects those columns by name.
        dataSet = dataSet.reduceGroup(new MatchDetailCalFunction(dataSet.getRowMeta(), supplyToDemandMap));
        return selectFields(dataSet);
    }

    /**
     * Example of the built string: "material as material, …, demandorg as org, …, srcdemandqty as
     * qty, demandqty as avbqty, type". HashMap iteration sets the order of the mapped columns,
     * which is not necessarily insertion order. Supply columns and supplyqty are not selected.
     */
    private DataSet selectFields(DataSet dataSet) {
        StringBuilder selectBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : demandToRptMap.entrySet()) {
            String demandField = entry.getKey();
            String rptField = entry.getValue();
            selectBuilder.append(demandField).append(" as ").append(rptField).append(",");
        }
        selectBuilder.append("srcdemandqty").append(" as ").append("qty").append(",");
        selectBuilder.append("demandqty").append(" as ").append("avbqty").append(",");
        selectBuilder.append("type");

        return dataSet.select(selectBuilder.toString());
    }
}
