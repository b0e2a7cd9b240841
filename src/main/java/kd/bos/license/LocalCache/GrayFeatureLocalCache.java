/*
 * Holds a process-wide concurrent map that this class only empties, through clear().
 */
package kd.bos.license.LocalCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存：灰度特性
 */
public class GrayFeatureLocalCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(16);

    private GrayFeatureLocalCache() {
    }

    public static void clear() {
        CACHE.clear();
    }
}
