// Stand-in helper: the host platform's value conversions and comparisons, shared by objects, rows and filters.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    /** A reference compares and stores as its primary key; a multi-language text as its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean isNumber(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static Long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInt(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    public static Boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String toText(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    /** Compares as the store would: numbers by value, booleans as 1/0, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        return toText(a).compareTo(toText(b));
    }

    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if ((a instanceof Number || a instanceof Boolean || a instanceof Date)
                || (b instanceof Number || b instanceof Boolean || b instanceof Date)) {
            if (!(a instanceof Boolean || b instanceof Boolean || a instanceof Date || b instanceof Date)
                    && !(isNumber(a) && isNumber(b))) {
                return false;
            }
            return compare(a, b) == 0;
        }
        return toText(a).equals(toText(b));
    }

    /** Flattens an "in" operand (collection, array or single value) to a collection. */
    public static Collection<?> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            java.util.List<Object> list = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return java.util.Collections.singletonList(v);
    }
}
