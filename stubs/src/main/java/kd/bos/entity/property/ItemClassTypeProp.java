// Stand-in for the host platform's itemclasstype property.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {
}
