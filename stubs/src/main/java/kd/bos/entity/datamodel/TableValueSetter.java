// Stand-in for the host platform's batch row values: per field, one value per new row.
package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, Object[]> fields = new LinkedHashMap<>();

    public void addField(String key, Object... values) {
        fields.put(key, values);
    }

    public Map<String, Object[]> getFields() {
        return fields;
    }

    public int getCount() {
        int count = 0;
        for (Object[] values : fields.values()) {
            count = Math.max(count, values.length);
        }
        return count;
    }
}
