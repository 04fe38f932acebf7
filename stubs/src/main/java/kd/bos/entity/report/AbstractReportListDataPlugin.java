// Stand-in for the host platform's report query plug-in base: gives the report list its rows for a filter.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
