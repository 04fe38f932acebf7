// Stand-in for the host platform's dynamic reference property: the referenced entity is the value of another field.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp() {
        setKind("itemclass");
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
