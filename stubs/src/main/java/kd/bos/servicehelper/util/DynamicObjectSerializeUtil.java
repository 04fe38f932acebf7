// Stand-in for the host platform's object JSON reader: a JSON array (or one object) of field values;
// entries are arrays of objects, references their keys, multi-select references arrays of keys.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectSerializeUtil {
    public static Object[] deserialize(String json, DynamicObjectType type) {
        Object parsed = JSON.parse(json);
        JSONArray items = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            items.add(parsed);
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            objects.add(read(items.getJSONObject(i), type));
        }
        return objects.toArray();
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (String key : json.keySet()) {
            DynamicProperty p = type.getProperty(key);
            Object v = json.get(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                JSONArray array = (JSONArray) v;
                for (int i = 0; i < array.size(); i++) {
                    rows.add(read(array.getJSONObject(i), ((EntryProp) p).getDynamicCollectionItemPropertyType()));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object pk : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", pk);
                }
            } else {
                o.set(key, v instanceof JSONObject ? ((JSONObject) v).get("id") : v);
            }
        }
        return o;
    }
}
