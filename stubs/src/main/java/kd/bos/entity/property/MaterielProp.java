// Stand-in for the host platform's material reference property.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
