// Stand-in for the host platform's filter builder: turns a FilterCondition into a QFilter and into a formula script.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String script;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds the QFilter and the script; an empty condition gives "1 = 1" and an empty script. */
    public void buildFilter(boolean ignoreUnknownFields) {
        StringBuilder filter = new StringBuilder();
        StringBuilder formula = new StringBuilder();
        List<Object> params = new ArrayList<>();
        String logic = null;
        for (FilterCondition.FilterRow row : condition == null ? new ArrayList<FilterCondition.FilterRow>() : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (entityType != null && entityType.findProperty(field.split("\\.")[0]) == null) {
                if (ignoreUnknownFields) {
                    continue;
                }
                throw new KDBizException("Unknown filter field " + field + " of " + entityType.getName());
            }
            if (logic != null) {
                filter.append(' ').append(logic).append(' ');
                formula.append(' ').append(logic).append(' ');
            }
            logic = "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and";
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            filter.append(nz(row.getLeftBracket())).append(" ( ").append(field).append(' ').append(cp);
            StringBuilder cond = new StringBuilder();
            if (cp.endsWith("null")) {
                cond.append("ISBLANK(").append(field).append(')');
            } else if (cp.endsWith("in")) {
                filter.append(" (");
                for (int i = 0; i < values.size(); i++) {
                    filter.append(i == 0 ? "?" : ",?");
                    params.add(values.get(i));
                    cond.append(i == 0 ? "" : " or ").append(field).append(" = ").append(literal(values.get(i)));
                }
                filter.append(')');
            } else {
                Object value = values.isEmpty() ? null : values.get(0);
                filter.append(" ?");
                params.add(value);
                if (cp.endsWith("like")) {
                    cond.append("LIKE(").append(field).append(", ").append(literal(value)).append(')');
                } else {
                    cond.append(field).append(' ').append(cp).append(' ').append(literal(value));
                }
            }
            boolean negate = cp.startsWith("not") || cp.startsWith("is not");
            filter.append(" ) ").append(nz(row.getRightBracket()));
            formula.append(nz(row.getLeftBracket())).append(negate ? "NOT(" : "(").append(cond).append(')')
                    .append(nz(row.getRightBracket()));
        }
        qFilter = filter.length() == 0 ? new QFilter("1", "=", 1) : QFilter.of(filter.toString(), params.toArray());
        script = formula.toString();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The condition as an Excel-style formula over the field names (see FormulaEngine). */
    public String[] buildFilterScript() {
        if (script == null) {
            buildFilter();
        }
        return new String[] {script};
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String literal(Object v) {
        return v instanceof Number || v instanceof Boolean ? v.toString()
                : v == null ? "null" : "'" + v.toString().replace("'", "\\'") + "'";
    }
}
