// Stand-in for the host platform's multi-select reference rows (each row holds "fbasedataid").
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(DynamicObjectType itemType) {
        super(itemType);
    }
}
