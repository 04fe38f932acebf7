// Stand-in for the host platform's service dispatch: finds the service class in the bizservices.properties
// registries on the class path (key "cloud.app.Service") and calls the named method on a new instance.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static Properties registry;

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                // The stand-ins' registry lives in standin/ so the project's own file does not hide it.
                for (String name : new String[] {"bizservices.properties", "standin/bizservices.properties"}) {
                    Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            registry.load(in);
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new KDBizException("Cannot read the service registry: " + e.getMessage());
            }
        }
        return registry;
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = registry().getProperty(cloud + "." + app + "." + service);
        if (className == null) {
            throw new KDBizException("No such service: " + cloud + "." + app + "." + service);
        }
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new KDBizException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot call " + className + "." + method + ": " + e);
        }
        throw new KDBizException("No such service method: " + service + "." + method);
    }
}
