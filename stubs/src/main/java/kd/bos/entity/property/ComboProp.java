// Stand-in for the host platform's combo property.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setKind("combo");
    }
}
