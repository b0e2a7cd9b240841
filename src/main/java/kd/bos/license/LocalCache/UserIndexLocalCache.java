/*
 * Holds a process-wide concurrent map that this class only empties, through clear().
 */
package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存：用户位图索引
 */
public class UserIndexLocalCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(16);

    private UserIndexLocalCache() {
    }

    public static void clear() {
        CACHE.clear();
    }
}
