// Stand-in for the host platform's checkboxgroup property.
package kd.bos.entity.property;

public class CheckboxGroupProp extends FieldProp {
}
