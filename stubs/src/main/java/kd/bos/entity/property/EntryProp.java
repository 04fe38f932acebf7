// Stand-in for the host platform's entry property: a collection of rows of an entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp() {
        setKind("entry");
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean isCollection() {
        return true;
    }
}
