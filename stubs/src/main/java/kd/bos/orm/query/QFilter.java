// Stand-in for the host platform's query filter: a condition with AND/OR nests, evaluated in memory by the stand-in store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.standin.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** The last argument (a constant-value flag on the platform) changes nothing here. */
    public QFilter(String property, String cp, Object value, boolean isConst) {
        this(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter reads (stand-in access for the query engine). */
    public void collectProperties(Set<String> paths) {
        if (property != null && !isLiteral(property)) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(paths);
        }
    }

    /** Evaluates left to right: each nest joins what stands before it. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            if ("AND".equals(nest[0])) {
                result = result && ((QFilter) nest[1]).test(resolver);
            } else {
                result = result || ((QFilter) nest[1]).test(resolver);
            }
        }
        return result;
    }

    private static boolean isLiteral(String property) {
        return Values.isNumber(property) || property.startsWith("'");
    }

    private boolean testSelf(Function<String, Object> resolver) {
        Object left = isLiteral(property)
                ? (property.startsWith("'") ? property.substring(1, property.length() - 1) : property)
                : resolver.apply(property);
        left = Values.plain(left);
        switch (cp) {
            case "is null":
                return left == null || "".equals(left) || Values.isNumber(left) && Values.toBigDecimal(left).signum() == 0;
            case "is not null":
                return !(left == null || "".equals(left) || Values.isNumber(left) && Values.toBigDecimal(left).signum() == 0);
            default:
                break;
        }
        if (left == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return value != null && Values.equal(left, value);
            case "!=":
            case "<>":
                return value != null && !Values.equal(left, value);
            case ">":
                return Values.compare(left, value) > 0;
            case ">=":
                return Values.compare(left, value) >= 0;
            case "<":
                return Values.compare(left, value) < 0;
            case "<=":
                return Values.compare(left, value) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object v : Values.asCollection(value)) {
                    if (v != null && Values.equal(left, v)) {
                        found = true;
                        break;
                    }
                }
                return "in".equals(cp) == found;
            case "like":
            case "not like":
            case "ftlike":
                String pattern = Values.toText(value);
                if ("ftlike".equals(cp)) {
                    pattern = "%" + pattern + "%";
                }
                StringBuilder regex = new StringBuilder();
                for (char c : pattern.toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Values.toText(left).matches(regex.toString()) == !"not like".equals(cp);
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    @Override
    public String toString() {
        String self = property + " " + cp.toUpperCase() + ("is null".equals(cp) || "is not null".equals(cp) ? "" : " " + literal(value, cp));
        StringBuilder text = new StringBuilder(nests.isEmpty() ? self : "(" + self + ")");
        for (Object[] nest : nests) {
            text.insert(0, "(").append(" ").append(nest[0]).append(" ").append(nest[1]).append(")");
        }
        return text.toString();
    }

    private static String literal(Object value, String cp) {
        if (cp.endsWith("in")) {
            StringBuilder list = new StringBuilder("(");
            for (Object v : Values.asCollection(value)) {
                list.append(list.length() > 1 ? "," : "").append(literal(v, "="));
            }
            return list.append(")").toString();
        }
        Object v = Values.plain(value);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return Values.toText(v);
        }
        return "'" + Values.toText(v).replace("'", "''") + "'";
    }

    /** Reads filter text such as "( a = 1 ) AND ( b in (1,2) )", with ? standing for the given params. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    StringBuilder s = new StringBuilder("'");
                    while (j < text.length()) {
                        if (text.charAt(j) == '\'') {
                            if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                                s.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        s.append(text.charAt(j++));
                    }
                    tokens.add(s.append('\'').toString());
                    i = j + 1;
                } else if ("(),?".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=<>!".indexOf(c) >= 0) {
                    int j = i + 1;
                    while (j < text.length() && "=<>".indexOf(text.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=<>!'?".indexOf(text.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        QFilter parse() {
            QFilter f = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in filter");
            }
            return f;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private QFilter or() {
            QFilter f = and();
            while ("or".equalsIgnoreCase(peek())) {
                pos++;
                f = f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = factor();
            while ("and".equalsIgnoreCase(peek())) {
                pos++;
                f = f.and(factor());
            }
            return f;
        }

        private QFilter factor() {
            if ("(".equals(peek())) {
                pos++;
                QFilter f = or();
                expect(")");
                return f;
            }
            String left = tokens.get(pos++);
            if (left.startsWith("'")) {
                left = left.replace("''", "'");
            }
            String op = tokens.get(pos++).toLowerCase();
            if ("is".equals(op)) {
                if ("not".equalsIgnoreCase(peek())) {
                    pos++;
                    op = "is not null";
                } else {
                    op = "is null";
                }
                pos++;
                return new QFilter(left, op, null);
            }
            if ("not".equals(op)) {
                op = "not " + tokens.get(pos++).toLowerCase();
            }
            if (op.endsWith("in")) {
                expect("(");
                List<Object> list = new ArrayList<>();
                while (!")".equals(peek())) {
                    list.add(value());
                    if (",".equals(peek())) {
                        pos++;
                    }
                }
                pos++;
                return new QFilter(left, op, list);
            }
            return new QFilter(left, op, value());
        }

        private Object value() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if (Values.isNumber(t)) {
                return t.contains(".") ? (Object) new java.math.BigDecimal(t) : (Object) Long.valueOf(t);
            }
            return t;
        }

        private void expect(String t) {
            if (!t.equals(peek())) {
                throw new IllegalArgumentException("Expected '" + t + "' in filter");
            }
            pos++;
        }
    }
}
