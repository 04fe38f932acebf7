// Stand-in for the host platform's transactions: a new transaction on its own connection.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle(Store.get().begin());
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
