// Stand-in for the host platform's named formula: "name := expression" gives its result a name.
package kd.bos.formula.excel;

public class NamedExpr extends Expr {
    private final String name;

    public NamedExpr(String name, String text) {
        super(text);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
