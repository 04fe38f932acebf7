// Stand-in for the host platform's supply-chain thread pool.
package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SCMCThread {
    private static final SCMCThread DEFAULT = new SCMCThread();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "scmc-pool");
        t.setDaemon(true);
        return t;
    });

    public static SCMCThread getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
