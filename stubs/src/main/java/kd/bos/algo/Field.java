// Stand-in for the host platform's data-set column.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
