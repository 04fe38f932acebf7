// Stand-in for the host platform's report filter: the values of the report form's filter fields.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    public DynamicObject getDynamicObject(String key) {
        return values.getDynamicObject(key);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
