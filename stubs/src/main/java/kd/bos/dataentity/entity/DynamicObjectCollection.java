// Stand-in for the host platform's entry rows: a list of objects of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
