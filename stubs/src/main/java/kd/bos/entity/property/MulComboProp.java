// Stand-in for the host platform's mulcombo property.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
