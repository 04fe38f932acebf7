// Stand-in for the host platform's row conversions.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class RowUtil {
    public static Object[] toArray(Row row) {
        return row.values().clone();
    }

    public static Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        Field[] fields = row.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            map.put(fields[i].getName(), row.get(i));
        }
        return map;
    }
}
