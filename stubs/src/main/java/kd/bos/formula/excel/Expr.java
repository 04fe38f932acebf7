// Stand-in for the host platform's parsed Excel-style formula (see FormulaEngine).
package kd.bos.formula.excel;

public class Expr {
}
