// Stand-in for the host platform's delete service: removes the matching objects with their entries.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Query.load(entity, filters, null)) {
            pks.add(o.getPkValue());
        }
        return Store.get().delete(EntityMetadataCache.getDataEntityType(entity), pks);
    }
}
