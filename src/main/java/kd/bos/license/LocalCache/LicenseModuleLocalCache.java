/*
 * Process-wide cache of module names and versions; a missing key is loaded once through the
 * caller's loader and kept until clear() empties every entry.
 */
package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * 本地缓存：许可模块名称与版本
 */
public class LicenseModuleLocalCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(16);

    private LicenseModuleLocalCache() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Function<String, T> loader) {
        // A null from the loader is not stored, so the next get runs the loader again. Each key
        // must always be read as the same type, or the unchecked cast fails.
        return (T) CACHE.computeIfAbsent(key, loader);
    }

    public static void clear() {
        CACHE.clear();
    }
}
