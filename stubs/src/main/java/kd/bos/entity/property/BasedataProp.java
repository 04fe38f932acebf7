// Stand-in for the host platform's reference (base data) property: the value is the referenced object.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public BasedataProp() {
        setKind("basedata");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
