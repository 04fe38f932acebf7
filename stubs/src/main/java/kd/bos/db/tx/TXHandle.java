// Stand-in for the host platform's transaction scope: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Store.get().end(connection, rollback);
    }
}
