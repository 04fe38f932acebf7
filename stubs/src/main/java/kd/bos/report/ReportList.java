// Stand-in for the host platform's report list control, and the host's part that runs the report query with the form's filter.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private String queryPlugin;
    private EntityType rowType;

    /** The host's set-up from the form metadata: the query plug-in and the row type (its reference columns). */
    public void setUp(String queryPlugin, EntityType rowType) {
        this.queryPlugin = queryPlugin;
        this.rowType = rowType;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int row) {
                return rows.get(row);
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }
        };
    }

    /** Runs the query plug-in with the filter fields' values and keeps its rows: the query's columns, a reference column's key as its object. */
    public void refresh() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(getModel().getDataEntity()));
        DataSet data;
        try {
            data = ((AbstractReportListDataPlugin) Class.forName(queryPlugin).getDeclaredConstructor().newInstance())
                    .query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new KDBizException("Report query failed: " + e);
        }
        rows.clear();
        String[] names = data.getRowMeta().getFieldNames();
        for (String name : names) {
            if (rowType.getProperty(name) == null) {
                DynamicProperty column = new DynamicProperty();
                column.setName(name);
                column.setKind("raw");
                rowType.addProperty(column);
            }
        }
        for (Row row : data) {
            DynamicObject item = new DynamicObject(rowType);
            for (int i = 0; i < names.length; i++) {
                item.set(names[i], row.get(i));
            }
            rows.add(item);
        }
    }

    /** A click on the link cell of this column in this row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        hyperClickListeners.forEach(l -> l.hyperLinkClick(event));
    }
}
