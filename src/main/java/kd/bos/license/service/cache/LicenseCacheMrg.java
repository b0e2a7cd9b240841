/*
 * Keeps an in-process, typed key/value cache. Each type has its own map in CACHES under the key
 * cacheScope + "/" + type, created on first use, so one type used under different tenants or
 * databases gets separate maps. Single-value and list getters read the live map, while the
 * whole-type getter returns a copy.
 */
package kd.bos.license.service.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.license.util.LicenseUtil;

/**
 * 许可的分类缓存：每个类型一张 key -> value 表（按租户与基础库隔离）
 */
public class LicenseCacheMrg {

    /** 用户已分配分组：userId -> 分组id集合的 JSON */
    private static final String TYPE_USER_LICENSE_GROUPS = "userLicenseGroups";
    /** 试算集合：accountId -> {groupId: [bitmapIndex...]} 的 JSON */
    private static final String TYPE_LICENSE_TRIAL_REDIS_MAP = "licenseTrialRedisMap";
    /** 同步许可进度：accountId -> SyncLicenseProgressInfo 的 JSON */
    private static final String TYPE_UPLOAD_REG_USER_PROGRESS = "uploadRegUserProgress";

    /**
     * Both levels are ConcurrentHashMap, which rejects null keys and values, so putting or looking
     * up a null throws NullPointerException.
     */
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>(8);

    private LicenseCacheMrg() {
    }

    public static String getType4UserLicenseGroups() {
        return TYPE_USER_LICENSE_GROUPS;
    }

    public static String getTypeLicenseTrialRedisMap() {
        return TYPE_LICENSE_TRIAL_REDIS_MAP;
    }

    public static String getType4UploadRegUserProgress() {
        return TYPE_UPLOAD_REG_USER_PROGRESS;
    }

    private static Map<String, String> cache(String type) {
        return CACHES.computeIfAbsent(LicenseUtil.cacheScope() + "/" + type, k -> new ConcurrentHashMap<>(16));
    }

    /** 该类型的全部 key -> value */
    public static Map<String, String> getCache(String type) {
        // Returns a copy, so changes by the caller do not reach the cache.
        return new HashMap<>(cache(type));
    }

    /** 按 key 顺序取值，无值的位置为 null */
    public static List<String> getCache(String type, String[] keys) {
        Map<String, String> cache = cache(type);
        // The list has the same length and order as keys, with null where a key has no value.
        List<String> values = new ArrayList<>(keys.length);
        for (String key : keys) {
            values.add(cache.get(key));
        }
        return values;
    }

    public static String getCache(String type, String key) {
        return cache(type).get(key);
    }

    public static void putCache(String type, Map<String, String> values) {
        cache(type).putAll(values);
    }

    public static void putCache(String type, String key, String value) {
        cache(type).put(key, value);
    }

    /** 不给 key 时清空整个类型，否则只删除这些 key */
    public static void clearCache(String type, String... keys) {
        // Calling clearCache(type) with no keys passes an empty array, which clears the whole
        // type.
        if (keys == null || keys.length == 0) {
            cache(type).clear();
            return;
        }
        Map<String, String> cache = cache(type);
        for (String key : keys) {
            cache.remove(key);
        }
    }
}
