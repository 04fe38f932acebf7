// Stand-in for the host platform's selected list row: the primary key of the chosen record.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
