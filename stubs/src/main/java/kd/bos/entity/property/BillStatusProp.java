// Stand-in for the host platform's billstatus property.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
        setKind("billstatus");
    }
}
