// Stand-in for the host platform's list filter: the filters a shown list applies.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
