// Stand-in for the host platform's report list model: the rows a report query gave.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    int getRowCount();
}
