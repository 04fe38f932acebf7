// Stand-in for the host platform's shared cache region: an in-memory map whose entries expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    /**
     * Entries live only in this JVM, whereas the host's cache is shared across servers.
     */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (T) entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
