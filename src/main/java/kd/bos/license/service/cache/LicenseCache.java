/*
 * Answers license questions straight from the base database: whether the site amount is
 * controlled, total count per group, controlled apps and group lookup. It also clears the typed
 * caches in LicenseCacheMrg and the local caches. It keeps a per-scope read/write lock between
 * update pages and trial reset. Each open page registers its id as a reader, and the write lock is
 * granted only when there are no readers and no writer; every check and change runs under the
 * LockState's own monitor.
 */
package kd.bos.license.service.cache;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.LocalCache.GrayFeatureLocalCache;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.util.LicenseUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 许可缓存：站点数控制、分组总数、受控应用、同步进度，以及更新页（读锁）与试算重置（写锁）之间的读写锁。
 * 许可数据每次从库中读取，这里不另存副本。
 */
public class LicenseCache {

    /** 控制站点数的分组 */
    private static final long CTRL_AMOUNT_GROUP = 186L;
    /** 控制站点数且不看有效期的分组 */
    private static final long CTRL_AMOUNT_IGNORE_TIME_GROUP = 187L;

    /** 每个租户（基础库）的锁状态 */
    private static final Map<String, LockState> LOCKS = new ConcurrentHashMap<>(4);

    /**
     * Guarded by its own monitor. readers is a set of page ids, so a page that locks twice counts
     * once and one release frees it.
     */
    private static final class LockState {
        private final Set<String> readers = new HashSet<>(4);
        private boolean writing;
    }

    private LicenseCache() {
    }

    /**
     * Keyed by cacheScope, so tenants or databases sharing a JVM get separate lock states.
     */
    private static LockState lockState() {
        return LOCKS.computeIfAbsent(LicenseUtil.cacheScope(), k -> new LockState());
    }

    /**
     * 更新许可页面打开时加读锁（按页面id）；试算重置正在进行（写锁）时失败
     */
    public static boolean requireReadLock(String pageId) {
        LockState state = lockState();
        synchronized (state) {
            if (state.writing) {
                return false;
            }
            // String.valueOf turns a null page id into "null", so a null id takes and releases the
            // same slot.
            state.readers.add(String.valueOf(pageId));
            return true;
        }
    }

    public static void releaseReadLock(String pageId) {
        LockState state = lockState();
        synchronized (state) {
            // Removing an id that is not held does nothing.
            state.readers.remove(String.valueOf(pageId));
        }
    }

    /**
     * 重置试算前加写锁；有页面持有读锁或已有写锁时失败
     */
    public static boolean requireWriteLock() {
        LockState state = lockState();
        synchronized (state) {
            // With readers {"p1"} this returns false; after releaseReadLock("p1") it succeeds and
            // sets writing.
            if (state.writing || !state.readers.isEmpty()) {
                return false;
            }
            state.writing = true;
            return true;
        }
    }

    public static void releaseWriteLock() {
        LockState state = lockState();
        synchronized (state) {
            // Clears the flag without checking who set it, so only the holder of the write lock
            // should call this.
            state.writing = false;
        }
    }

    /**
     * 是否控制站点数：许可含分组 187（不看有效期），或含今天有效的分组 186
     */
    public static boolean isCtrlAmount() {
        // The ignore-time group is checked first; if any detail row has it, no date check is
        // needed.
        if (isCtrlAmountIgnoreTime()) {
            return true;
        }
        // effect[0] (now) binds the begin-date ? and effect[1] (today's midnight) binds the
        // end-date ?, in the order inEffectCondition writes them.
        Object[] effect = LicenseUtil.inEffectParams();
        return DB.query(DBRoute.base, "select top 1 d.fentryid from t_lic_licensedetail d where d.fgroupid = ? and "
                + LicenseUtil.inEffectCondition("d"), new Object[] {CTRL_AMOUNT_GROUP, effect[0], effect[1]}, rs -> rs.next());
    }

    /**
     * 是否控制站点数且不看有效期：许可含分组 187
     */
    public static boolean isCtrlAmountIgnoreTime() {
        return DB.query(DBRoute.base, "select top 1 fentryid from t_lic_licensedetail where fgroupid = ?",
                new Object[] {CTRL_AMOUNT_IGNORE_TIME_GROUP}, rs -> rs.next());
    }

    /**
     * 分组id -> 许可授权总数（该分组各许可明细之和，不看有效期）
     */
    public static Map<Long, Integer> getGroupTotal() {
        // Groups with no detail rows do not appear in the map.
        return LicenseUtil.queryGroupCounts("select fgroupid, sum(ftotalcount) from t_lic_licensedetail group by fgroupid");
    }

    /**
     * 许可分组控制的应用id
     */
    public static Set<String> getAllControlApps() {
        return DB.query(DBRoute.base, "select distinct fbizappid from t_lic_licensegroupapps", rs -> {
            Set<String> apps = new LinkedHashSet<>(32);
            while (rs.next()) {
                String app = rs.getString("fbizappid");
                // Null or blank app ids are dropped; LinkedHashSet keeps query order and removes
                // repeats.
                if (app != null && !app.trim().isEmpty()) {
                    apps.add(app);
                }
            }
            return apps;
        });
    }

    /**
     * 许可分组（lic_group），不存在时为 null
     */
    public static DynamicObject getGroupByID(Long groupId) {
        if (groupId == null) {
            return null;
        }
        // Loads only the listed fields and returns the first match.
        DynamicObject[] groups = BusinessDataServiceHelper.load("lic_group", "id,number,name,type,groupdes",
                new QFilter[] {new QFilter("id", "=", groupId)});
        return groups == null || groups.length == 0 ? null : groups[0];
    }

    /**
     * 同步许可进度（SyncLicenseProgressInfo 的 JSON），没有时为 null
     */
    public static String getUploadRegUserProgress() {
        // Progress is stored per account, keyed by the current account id.
        return LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UploadRegUserProgress(), RequestContext.get().getAccountId());
    }

    /**
     * 生成试算集合（各账套的 分组 -> 用户位图索引），先清空；由 LicenseUpdateUtil.restoreSnapAllAccount 填入
     */
    public static void generateTrialRedisMap() {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap());
    }

    /** 清断路器缓存：同步进度 */
    public static void clearCircuitBreakerCache() {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UploadRegUserProgress());
    }

    /** 清许可更新缓存：试算集合 */
    public static void clearLicUpdateCache() {
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap());
    }

    /** 重新加载控制分组：分组与用户索引的本地缓存 */
    public static void reloadCtrlGroup() {
        // Empties both local caches, which load groups and user indexes.
        LicenseGroupLocalCache.clear();
        UserIndexLocalCache.clear();
    }

    /** 清分组缓存：分组名称、用户已分配分组 */
    public static void clearCache4Group() {
        LicenseGroupLocalCache.clear();
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
    }

    /** 清可用应用缓存：模块与灰度特性 */
    public static void clearCache4AvailableApp() {
        LicenseModuleLocalCache.clear();
        GrayFeatureLocalCache.clear();
    }
}
