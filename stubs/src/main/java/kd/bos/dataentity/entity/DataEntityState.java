// Stand-in for the host platform's data-entity state: whether the object came from the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
