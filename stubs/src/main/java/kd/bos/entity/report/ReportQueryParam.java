// Stand-in for the host platform's report query parameter: the filter the report runs with.
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
