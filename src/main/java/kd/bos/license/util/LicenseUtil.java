/*
 * Reads license deployment settings from JVM system properties and supplies shared SQL helpers.
 * These cover the validity-date condition and its parameters, the cache and lock scope, a
 * two-column group-count query and in-list placeholders.
 */
package kd.bos.license.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 许可的部署设置：高可用模式、多数据中心的用户唯一标识字段
 */
public class LicenseUtil {

    /** 设置：高可用模式，"true" 为开启 */
    public static final String KEY_HIGH_AVAILABILITY = "license.highavailability";
    /** 设置：多数据中心去重合并的用户唯一标识字段编码，如 phone */
    public static final String KEY_UNIQUE_FIELD = "license.uniquefield";

    private LicenseUtil() {
    }

    public static boolean isHighAvailabilityMode() {
        // Boolean.parseBoolean is true only for "true", ignoring case; an unset property gives
        // false.
        return Boolean.parseBoolean(System.getProperty(KEY_HIGH_AVAILABILITY));
    }

    /**
     * 多数据中心去重合并唯一标识字段，fieldNum 为用户字段编码（未设置时为 null）
     */
    public static Map<String, String> getUniqueCharacteristic() {
        Map<String, String> result = new HashMap<>(2);
        String field = System.getProperty(KEY_UNIQUE_FIELD);
        // A blank or unset property is stored as null under fieldNum.
        result.put("fieldNum", field == null || field.trim().isEmpty() ? null : field.trim());
        return result;
    }

    /**
     * 许可明细"今天有效"条件的参数：开始日期不晚于现在，结束日期（算到当天 23:59:59）不早于今天 0 点；
     * 配合条件 (fbegindate is null or fbegindate <= ?) and (fenddate is null or fenddate >= ?)
     */
    public static Object[] inEffectParams() {
        Date now = TimeServiceHelper.now();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // At 14:30 this returns [today 14:30, today 00:00]. A detail that began by now and ends
        // any time today or later counts as in effect, and midnight comes from the JVM default
        // time zone.
        return new Object[] {new java.sql.Timestamp(now.getTime()), new java.sql.Timestamp(calendar.getTimeInMillis())};
    }

    /** 见 {@link #inEffectParams()}，a 为许可明细表别名 */
    public static String inEffectCondition(String a) {
        return " (" + a + ".fbegindate is null or " + a + ".fbegindate <= ?) and (" + a + ".fenddate is null or " + a
                + ".fenddate >= ?) ";
    }

    /**
     * 缓存与锁的范围：租户 + 基础库（同一 JVM 中不同数据库的数据互不相见）
     */
    public static String cacheScope() {
        // Tenant id and database URL joined by "@", so the same tenant on two databases gets two
        // scopes.
        return RequestContext.get().getTenantId() + "@" + DB.getUrl();
    }

    /**
     * 查询 分组id -> 数：第一列为分组id，第二列为数
     */
    public static Map<Long, Integer> queryGroupCounts(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            Map<Long, Integer> result = new HashMap<>(16);
            while (rs.next()) {
                // Columns are read by position, so the SQL must put the group id first and the
                // count second; a NULL count becomes 0.
                result.put(rs.getLong(1), rs.getInt(2));
            }
            return result;
        });
    }

    /** 拼 in (?, ?, ...) */
    public static String placeholders(int size) {
        // placeholders(3) gives "(?,?,?)" and placeholders(0) gives "()".
        StringBuilder sb = new StringBuilder(size * 2 + 2).append('(');
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }
}
