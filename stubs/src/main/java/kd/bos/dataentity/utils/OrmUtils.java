// Stand-in for the host platform's object copier: a deep copy, optionally without keys.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {
    /**
     * Ignores type and onlyDbProperties in this stub and copies every held value into the source's
     * own type, unlike the host, which uses both.
     */
    public static Object clone(Object source, Object type, boolean onlyDbProperties, boolean clearPrimaryKey) {
        return copy((DynamicObject) source, clearPrimaryKey);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, clearPrimaryKey));
                }
            } else {
                copy.set(e.getKey(), v);
            }
        }
        if (clearPrimaryKey) {
            copy.setPkValue(null);
        }
        return copy;
    }
}
