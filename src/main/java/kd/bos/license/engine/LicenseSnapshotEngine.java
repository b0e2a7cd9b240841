/*
 * Saves, restores and replaces the current license held in three tables: t_lic_license, its
 * details and the group apps. backUp serializes every row of these tables as JSON into a single
 * type-'0' snapshot. restoreSnap deletes the current rows and inserts the snapshot's rows into the
 * tables, parents first, optionally keeping today's assigned counts. restoreTrial copies the trial
 * tables over the current ones in a transaction and recomputes assigned and remaining counts. Each
 * restore clears the group-name local cache and the lic_license entity cache.
 */
package kd.bos.license.engine;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.util.LicenseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 许可快照：备份当前许可（快照类型 '0'）、恢复快照、让试算许可生效。
 * 快照数据为 JSON：表名 -> 行（列名 -> 值，日期存毫秒数）
 */
public class LicenseSnapshotEngine {

    /** 许可表，按删除顺序 */
    private static final String[] LICENSE_TABLES = {"t_lic_licensegroupapps", "t_lic_licensedetail", "t_lic_license"};

    /**
     * These column lists are pasted into insert-select statements, so each trial table must have
     * the same columns as its target.
     */
    private static final String LICENSE_COLUMNS = "fid, fname, fproductno, fproductid, fprodid, ftype, factivedate, "
            + "fexpdate, findustry, fproductversion, fmodetype";
    private static final String DETAIL_COLUMNS = "fentryid, fid, fseq, fgroupid, ftotalcount, fassignedcount, fremaincount, "
            + "fbegindate, fenddate";
    private static final String APPS_COLUMNS = "fdetailid, fentryid, fbizappid, fmoduleid, fmodulebegindate, fmoduleenddate";
    private static final String USER_GROUP_COLUMNS = "fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus, flicensesource, "
            + "fassigntime, fsynclogid";

    private static final Log logger = LogFactory.getLog(LicenseSnapshotEngine.class);

    private LicenseSnapshotEngine() {
    }

    /**
     * 备份当前许可为类型 '0' 的快照（覆盖原有的）
     */
    public static void backUp() {
        // Insertion order keeps the tables in the same order inside the JSON.
        Map<String, Object> data = new LinkedHashMap<>(4);
        for (String table : LICENSE_TABLES) {
            data.put(table, readRows(table));
        }
        // Deleting before inserting keeps at most one type-'0' snapshot, so each backup replaces
        // the previous one.
        DB.execute(DBRoute.base, "delete from T_LIC_Snapshot where fsnapshottype = ?", new Object[] {"0"});
        DB.execute(DBRoute.base, "insert into T_LIC_Snapshot (fid, fsnapshottype, fdata, fcreatorid, fcreatetime) values (?, ?, ?, ?, ?)",
                new Object[] {DB.genGlobalLongId(), "0", JSON.toJSONString(data), RequestContext.get().getCurrUserId(),
                        new Timestamp(TimeServiceHelper.now().getTime())});
    }

    /**
     * 用快照替换当前许可
     *
     * @param data 快照数据
     * @param keepAssignedCount 为 true 时各分组保留当前的已分配数，剩余数按快照的总数重算
     */
    public static void restoreSnap(String data, boolean keepAssignedCount) {
        // When the parsed snapshot is null or lacks a table, that table is still emptied and gets
        // no rows.
        JSONObject snapshot = JSON.parseObject(data);
        // Counts are read before deleteLicense, since they are gone afterwards.
        Map<Long, Integer> assigned = keepAssignedCount ? LicenseUtil.queryGroupCounts(
                "select fgroupid, sum(fassignedcount) from t_lic_licensedetail group by fgroupid") : new HashMap<>(16);
        deleteLicense();
        // Walks the tables in reverse of delete order, so license rows go in before their details
        // and apps.
        for (int i = LICENSE_TABLES.length - 1; i >= 0; i--) {
            String table = LICENSE_TABLES[i];
            List<Map<String, Object>> rows = new ArrayList<>(16);
            if (snapshot != null && snapshot.getJSONArray(table) != null) {
                for (Object row : snapshot.getJSONArray(table)) {
                    // Each JSON row is copied into a mutable map so that the counts can be
                    // rewritten below.
                    rows.add(new LinkedHashMap<>((Map<String, Object>) row));
                }
            }
            if (keepAssignedCount && "t_lic_licensedetail".equals(table)) {
                for (Map<String, Object> row : rows) {
                    Object groupId = value(row, "fgroupid");
                    // Removing the count gives a group's current assigned count to its first
                    // detail row only. For example, group 5 with 8 assigned and two rows totalling
                    // 10 and 5 gets 8 assigned and 2 remaining, then 0 assigned and 5 remaining.
                    Integer count = groupId == null ? null : assigned.remove(Long.valueOf(groupId.toString()));
                    Object totalCount = value(row, "ftotalcount");
                    int total = totalCount == null ? 0 : Integer.parseInt(totalCount.toString());
                    int assignedCount = count == null ? 0 : count;
                    putValue(row, "fassignedcount", assignedCount);
                    // Clamped at 0: a total of 5 with 8 assigned leaves 0, not -3.
                    putValue(row, "fremaincount", Math.max(total - assignedCount, 0));
                }
            }
            insertRows(table, rows);
        }
        // Cached group names and license entities would otherwise still show the deleted rows.
        clearCache();
    }

    /**
     * 让试算许可生效：试算许可替换当前许可，试算表中有用户分组时用户按其分组与状态更新，
     * 各分组的已分配数按已同步（状态 1）的用户重算。没有试算许可或出错时返回 false
     */
    public static boolean restoreTrial() {
        // 出错时整个事务回滚（在调用方事务中时一并回滚），当前许可保持不变
        TXHandle h = TX.required("restoreTrial");
        // Every step below runs in one transaction, so a failure in any copy or update leaves the
        // current license as it was.
        try {
            boolean hasTrial = DB.query(DBRoute.base, "select top 1 fid from t_lic_license_trial", rs -> rs.next());
            if (!hasTrial) {
                logger.error("没有试算许可，无法更新");
                return false;
            }
            // Current license rows are removed before the copies, so the trial rows fully replace
            // them.
            deleteLicense();
            copyRows("t_lic_license_trial", "t_lic_license", LICENSE_COLUMNS);
            copyRows("t_lic_licdetail_trial", "t_lic_licensedetail", DETAIL_COLUMNS);
            copyRows("t_lic_licgroupapps_trial", "t_lic_licensegroupapps", APPS_COLUMNS);
            boolean hasTrialUsers = DB.query(DBRoute.base, "select top 1 fid from t_lic_userlicgroup_trial", rs -> rs.next());
            // User assignments are replaced only when the trial has some; otherwise the current
            // assignments stay and are only recounted.
            if (hasTrialUsers) {
                DB.execute(DBRoute.base, "delete from t_lic_userlicensegroup");
                copyRows("t_lic_userlicgroup_trial", "t_lic_userlicensegroup", USER_GROUP_COLUMNS);
            }
            // 已分配数 = 已同步用户数（不超过总数），剩余数 = 总数 - 已分配数
            DB.execute(DBRoute.base, "update t_lic_licensedetail set fassignedcount = (select count(distinct u.fuserid) "
                    + "from t_lic_userlicensegroup u where u.fgroupid = t_lic_licensedetail.fgroupid and u.fsyncstatus = ?)",
                    new Object[] {"1"});
            // Caps the count at the total. For example, a total of 10 with 12 synced users gives
            // 10 assigned, and the next statement then sets 0 remaining.
            DB.execute(DBRoute.base, "update t_lic_licensedetail set fassignedcount = ftotalcount where fassignedcount > ftotalcount");
            DB.execute(DBRoute.base, "update t_lic_licensedetail set fremaincount = ftotalcount - fassignedcount");
            clearCache();
            return true;
        } catch (Exception e) {
            h.markRollback();
            logger.error("试算许可生效失败", e);
            return false;
        } finally {
            h.close();
        }
    }

    /**
     * 让试算许可生效（见 restoreTrial()）；更新比对中的异常数据只记入日志
     *
     * @param updateLicComErrData 更新比对的异常数据
     * @param isTest 是否试算（调用方只传 false）
     */
    public static boolean restoreTrial(List updateLicComErrData, boolean isTest) {
        // Only a non-empty list is logged. The result depends only on restoreTrial().
        if (updateLicComErrData != null && !updateLicComErrData.isEmpty()) {
            logger.info("更新许可比对异常数据：" + JSON.toJSONString(updateLicComErrData));
        }
        return restoreTrial();
    }

    /** 删除当前许可 */
    private static void deleteLicense() {
        // Apps go first, then details, then licenses: children before their parents.
        for (String table : LICENSE_TABLES) {
            DB.execute(DBRoute.base, "delete from " + table);
        }
    }

    /** 把 from 表的行（这些列）复制到 to 表 */
    private static void copyRows(String from, String to, String columns) {
        // Columns are copied by name in the order given, so a missing column in either table makes
        // the statement fail.
        DB.execute(DBRoute.base, "insert into " + to + " (" + columns + ") select " + columns + " from " + from);
    }

    private static void clearCache() {
        LicenseGroupLocalCache.clear();
        // Drops the cached lic_license entities so later reads load the restored rows.
        new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license")).removeByDt();
    }

    /**
     * Column names are matched case-insensitively because JSON keys may differ in case from the
     * column names. The first match wins, and a missing key gives null.
     */
    private static Object value(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(column)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static void putValue(Map<String, Object> row, String column, Object value) {
        // Removing every case variant first leaves a single key for the column.
        row.keySet().removeIf(key -> key.equalsIgnoreCase(column));
        row.put(column, value);
    }

    /** 表的全部行，日期列存为毫秒数 */
    private static List<Map<String, Object>> readRows(String table) {
        // Labels are lower-cased, and CLOBs become strings. Dates and java.time values become
        // epoch milliseconds, so the JSON holds plain numbers that insertRows turns back into
        // timestamps.
        return DB.query(DBRoute.base, "select * from " + table, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>(16);
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(16);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value instanceof java.sql.Clob) {
                        value = rs.getString(i);
                    } else if (value instanceof java.util.Date) {
                        value = ((java.util.Date) value).getTime();
                    } else if (value instanceof java.time.temporal.TemporalAccessor) {
                        value = rs.getTimestamp(i).getTime();
                    }
                    row.put(meta.getColumnLabel(i).toLowerCase(), value);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** 按目标表的列类型插入行（毫秒数还原为日期），表中没有的列略过 */
    private static void insertRows(String table, List<Map<String, Object>> rows) {
        // An empty row list writes nothing and skips the metadata query.
        if (rows.isEmpty()) {
            return;
        }
        // The always-false condition returns no rows, so only the table's column names and types
        // are read.
        Map<String, Integer> columnTypes = DB.query(DBRoute.base, "select * from " + table + " where 1 = 0", rs -> {
            Map<String, Integer> types = new LinkedHashMap<>(16);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                types.put(meta.getColumnLabel(i).toLowerCase(), meta.getColumnType(i));
            }
            return types;
        });
        // Every column of the target table is inserted. Row keys the table lacks are ignored, and
        // columns missing from a row get null.
        List<String> columns = new ArrayList<>(columnTypes.keySet());
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(", ", columns))
                .append(") values (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                Object value = value(row, columns.get(i));
                int type = columnTypes.get(columns.get(i));
                boolean isDate = type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE;
                // A number is turned back into a timestamp only for date-typed columns; other
                // values pass through as they are.
                values[i] = isDate && value instanceof Number ? new Timestamp(((Number) value).longValue()) : value;
            }
            params.add(values);
        }
        DB.executeBatch(DBRoute.base, sql.toString(), params);
    }
}
