// Stand-in for the host platform's validated object wrapper: the object and its place in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return index;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
