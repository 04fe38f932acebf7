// Stand-in for the host platform's data set: rows in memory, read once, with the operations the project calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.standin.Query;
import kd.bos.standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * Only moves the read position to the end in this stub, so later reads see no rows; nothing
     * else is released.
     */
    @Override
    public void close() {
        cursor = rows.size();
    }

    private List<Object[]> rest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        cursor = rows.size();
        return rest;
    }

    public DataSet copy() {
        List<Object[]> copy = new ArrayList<>();
        for (Object[] row : rows.subList(cursor, rows.size())) {
            copy.add(row.clone());
        }
        return new DataSet(meta, copy);
    }

    /** Rows of both sets by position, under this set's columns. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union of data sets with different columns");
        }
        List<Object[]> all = rest();
        all.addAll(other.rest());
        return new DataSet(meta, all);
    }

    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            cmp = cmp.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        List<Object[]> sorted = rest();
        sorted.sort(cmp);
        return new DataSet(meta, sorted);
    }

    public DataSet select(String fields) {
        return select(fields.split(","));
    }

    /** Columns by name, "a as b" or "a b" renaming, or literals. */
    public DataSet select(String[] fields) {
        List<Query.Column> columns = Query.parseSelect(String.join(",", fields));
        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c.alias));
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = value(row, columns.get(i).expr);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names), out);
    }

    /**
     * Reads only a column name, a quoted text, null or a number in this stub, unlike the host data
     * set, which also takes computed expressions; anything else throws IllegalArgumentException
     * here.
     */
    private Object value(Object[] row, String expr) {
        String e = expr.trim();
        int index = meta.getFieldIndex(e, false);
        if (index >= 0) {
            return row[index];
        }
        if (e.startsWith("'") && e.endsWith("'")) {
            return e.substring(1, e.length() - 1);
        }
        if ("null".equalsIgnoreCase(e)) {
            return null;
        }
        if (Values.isNumber(e)) {
            return e.contains(".") ? (Object) new java.math.BigDecimal(e) : (Object) Integer.valueOf(e);
        }
        throw new IllegalArgumentException("Field " + e + " not found");
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        List<String> names = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        names.addAll(Arrays.asList(aliases));
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = Arrays.copyOf(row, names.size());
            for (int i = 0; i < exprs.length; i++) {
                values[row.length + i] = value(row, exprs[i]);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names), out);
    }

    public DataSet removeFields(String[] fields) {
        List<String> keep = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        for (String f : fields) {
            keep.remove(meta.getField(meta.getFieldIndex(f)).getName());
        }
        return select(keep.toArray(new String[0]));
    }

    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rest()) {
            out.add(function.map(new Row(meta, row)));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    /** All rows as one group. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> out = new ArrayList<>();
        List<Row> group = new ArrayList<>();
        for (Object[] row : rest()) {
            group.add(new Row(meta, row));
        }
        function.reduce(group.iterator(), out::add);
        return new DataSet(function.getResultRowMeta(), out);
    }
}
