// Stand-in for the host platform: service lookup through java.util.ServiceLoader (META-INF/services).
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> cls) {
        return cls.cast(SERVICES.computeIfAbsent(cls, c -> ServiceLoader.load(c).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation registered for " + c.getName()))));
    }
}
