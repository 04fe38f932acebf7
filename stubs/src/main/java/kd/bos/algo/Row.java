// Stand-in for the host platform's data-set row: values read by column name or position.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.standin.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v instanceof Boolean ? v.toString() : Values.toText(v);
    }

    public String getString(String field) {
        return getString(meta.getFieldIndex(field));
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public Long getLong(String field) {
        return getLong(meta.getFieldIndex(field));
    }

    public Integer getInteger(int index) {
        return Values.toInt(get(index));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(meta.getFieldIndex(field));
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }

    public Boolean getBoolean(String field) {
        return getBoolean(meta.getFieldIndex(field));
    }

    /** The values in column order (stand-in access for RowUtil). */
    public Object[] values() {
        return values;
    }
}
