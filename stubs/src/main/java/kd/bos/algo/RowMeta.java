// Stand-in for the host platform's data-set layout: the columns in order.
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public class RowMeta implements Serializable {
    private final Field[] fields;

    public RowMeta(List<String> names) {
        this.fields = names.stream().map(Field::new).toArray(Field[]::new);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The column's position; throws when there is none, as the host does. */
    public int getFieldIndex(String name) {
        int index = getFieldIndex(name, false);
        if (index < 0) {
            throw new IllegalArgumentException("Field " + name + " not found");
        }
        return index;
    }

    public int getFieldIndex(String name, boolean throwOnMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwOnMissing) {
            throw new IllegalArgumentException("Field " + name + " not found");
        }
        return -1;
    }
}
