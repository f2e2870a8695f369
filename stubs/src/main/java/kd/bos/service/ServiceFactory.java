// Stand-in for the host platform's API: platform services by interface; the registered one, else the first
// that java.util.ServiceLoader finds.
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            s = ServiceLoader.load(type).findFirst().orElse(null);
            if (s != null) {
                SERVICES.put(type, s);
            }
        }
        return (T) s;
    }
}
