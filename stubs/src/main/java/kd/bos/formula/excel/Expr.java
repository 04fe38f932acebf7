// Stand-in for the host platform's parsed Excel-style formula: its text, ready to evaluate (see FormulaEngine).
package kd.bos.formula.excel;

public class Expr {
    private final String text;

    public Expr(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
