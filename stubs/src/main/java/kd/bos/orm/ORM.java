// Stand-in for the host platform's ORM entry: key generation.
package kd.bos.orm;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Store.get().genId();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().genId();
        }
        return ids;
    }
}
