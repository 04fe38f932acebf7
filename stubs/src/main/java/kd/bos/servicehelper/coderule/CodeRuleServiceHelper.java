// Stand-in for the host platform's coding rules: numbers per entity, the entity key and a running sequence.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject data, String orgId) {
        // This stub ignores data and orgId and numbers from an in-memory counter that starts again
        // with each JVM. The platform instead builds the number from the coding rule set up for
        // the entity.
        return entity.toUpperCase() + "-" + String.format("%06d", SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet());
    }

    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, data, orgId);
        }
        return numbers;
    }
}
