// Stand-in for the host platform's named formula: "name := expression" gives its result a name.
package kd.bos.formula.excel;

public class NamedExpr extends Expr {
}
