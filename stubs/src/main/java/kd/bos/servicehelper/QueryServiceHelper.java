// Stand-in for the host platform's query service: flat rows of an entity, selected, filtered and ordered in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /**
     * algoKey is ignored here. On the platform it only labels the query.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        List<Query.Column> columns = Query.parseSelect(selectFields);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (Query.Column c : columns) {
            DynamicProperty p = new DynamicProperty();
            p.setName(c.alias);
            p.setKind("raw");
            type.addProperty(p);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] row : Query.rows(entity, columns, filters, orderBy, top)) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(columns.get(i).alias, row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.load(entity, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        List<Query.Column> columns = Query.parseSelect(selectFields);
        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.alias));
        return new DataSet(new RowMeta(names), new ArrayList<>(Query.rows(entity, columns, filters, orderBy, top)));
    }
}
