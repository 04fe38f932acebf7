// Stand-in for the host platform's data service: whole objects with entries, loaded from the store and filtered in memory.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.select(Query.load(entity, filters, orderBy), entity, selectProperties).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = Query.load(entity, new QFilter("id", "=", pk).toArray(), null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(entity, selectProperties, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entity, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Query.select(Query.load(entity, filters, null), entity, selectProperties);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * No cache stands behind the FromCache methods in this stub: each call loads afresh from the
     * store, so a change saved just before is always seen, unlike the platform, which serves these
     * loads from its business-data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byKey(Query.load(entity, new QFilter("id", "in", Arrays.asList(pks)).toArray(), null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byKey(Query.load(entity, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return byKey(Query.select(Query.load(entity, filters, null), entity, selectProperties));
    }

    private static Map<Object, DynamicObject> byKey(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** A new object with each field at its default, and its creation time where the entity has one. */
    public static DynamicObject newDynamicObject(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject o = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            o.get(p.getName());
        }
        if (type.getProperty("createtime") != null) {
            o.set("createtime", new Date());
        }
        return o;
    }
}
