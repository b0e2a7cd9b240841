package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 本地缓存：灰度特性
 */
public class GrayFeatureLocalCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(16);

    private GrayFeatureLocalCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Function<String, T> loader) {
        return (T) CACHE.computeIfAbsent(key, loader);
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    public static void clear() {
        CACHE.clear();
    }
}
