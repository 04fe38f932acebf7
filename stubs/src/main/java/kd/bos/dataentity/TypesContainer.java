// Stand-in for the host platform's class registry: loads a class by name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getOrRegister(String className) {
        return (Class<T>) TYPES.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No class " + name, e);
            }
        });
    }
}
