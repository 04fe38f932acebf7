// Stand-in for the host platform's multi-select reference property: rows of (fbasedataid) in a link table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        setKind("mulbasedata");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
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
