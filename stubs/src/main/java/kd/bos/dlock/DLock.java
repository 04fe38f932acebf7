// Stand-in for the host platform's distributed lock: an in-JVM lock by key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Releases the lock when this thread holds it. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
