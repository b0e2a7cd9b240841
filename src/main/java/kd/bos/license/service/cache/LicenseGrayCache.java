/*
 * Holds an in-process map from feature code to an on/off flag, which clearAllCache empties.
 */
package kd.bos.license.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 许可灰度特性缓存：特性编码 -> 是否开启
 */
public class LicenseGrayCache {

    private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>(16);

    private LicenseGrayCache() {
    }

    public static void clearAllCache() {
        CACHE.clear();
    }
}
