/*
 * Gathers static helpers over the licence tables on the base database route. It covers a product
 * check handed to the licence server, the mode and product version of one current licence,
 * per-group sums of counts over details in effect today, log and pending-user inserts, a sync
 * progress snapshot stored as JSON in the licence cache under the current account, and a user
 * export with group names. The mode and version queries share one SQL string: licences with a null
 * or 0 product id rank first, then the newest activation, then the highest id. The three count
 * getters share one private summing method and differ only in the column they sum.
 */
package kd.bos.servicehelper.license;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 许可服务：正版验证、当前许可的模式/版本、分组授权数与剩余数、许可日志与同步进度
 */
public class LicenseServiceHelper {

    private static final Log logger = LogFactory.getLog(LicenseServiceHelper.class);

    /** 设置：公有云部署方式，"true"、"false" 或空 */
    public static final String KEY_PUB_TENANT_TYPE = "license.pubtenanttype";

    /** 当前许可：优先本产品许可（非 ISV 产品），其次最近激活的 */
    private static final String CURRENT_LICENSE_SQL = "select top 1 fmodetype, fproductversion from t_lic_license "
            + "order by case when fprodid is null or fprodid = 0 then 0 else 1 end, factivedate desc, fid desc";

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private LicenseServiceHelper() {
    }

    /**
     * 正版验证：询问许可服务器，被拒绝即非正版
     */
    public static boolean productValidate() {
        // The refusal reason is only logged, so callers get a bare boolean and never see the
        // reason text.
        LicenseServer.Answer answer = LicenseServer.validateProduct();
        if (!answer.isAccepted()) {
            logger.info("正版验证未通过：" + answer.getReason());
            return false;
        }
        return true;
    }

    /**
     * 当前许可记录的模式，无许可时为 0
     */
    public static int getModeType() {
        // The top 1 ordering of CURRENT_LICENSE_SQL picks the row. With no licence rows the lambda
        // returns 0 without reading any column.
        return DB.query(DBRoute.base, CURRENT_LICENSE_SQL, rs -> rs.next() ? rs.getInt("fmodetype") : 0);
    }

    /**
     * 当前许可的产品版本，无许可时为空串
     */
    public static String getProductVersion() {
        // Null covers both an empty table and a null column, so both become "". The trim turns a
        // value such as " 5.0 " into "5.0".
        String version = DB.query(DBRoute.base, CURRENT_LICENSE_SQL, rs -> rs.next() ? rs.getString("fproductversion") : null);
        return version == null ? "" : version.trim();
    }

    /**
     * 公有云部署方式（设置 license.pubtenanttype）："true"、"false"，未设置为空串
     */
    public static String getPubTenantType() {
        // The value comes from a JVM system property, not from the database. It is trimmed but not
        // otherwise checked, so any text other than "true" or "false" is returned as it is.
        String type = System.getProperty(KEY_PUB_TENANT_TYPE);
        return type == null ? "" : type.trim();
    }

    /**
     * 分组今天有效的授权总数（各许可明细之和）
     */
    public static int getTotalNumber(Object groupId) {
        return sumInEffect("ftotalcount", groupId);
    }

    /**
     * 同 getTotalNumber，直接读库
     */
    public static int getTotalNumberNoUpdateCache(Object groupId) {
        // Runs exactly the same database sum as getTotalNumber.
        return sumInEffect("ftotalcount", groupId);
    }

    /**
     * 分组今天有效的剩余数（各许可明细之和）
     */
    public static int getRemainNumber(Object groupId) {
        // Sums fremaincount as it is stored in each detail, so a detail with a negative stored
        // remainder lowers the result.
        return sumInEffect("fremaincount", groupId);
    }

    /**
     * Builds a SUM over t_lic_licensedetail for one group, restricted by the in-effect condition
     * from LicenseUtil. The column name is concatenated into the SQL, so it must be a literal
     * column name, as it is in all three callers here.
     */
    private static int sumInEffect(String column, Object groupId) {
        // A null or blank id returns 0 before any query runs.
        if (groupId == null || String.valueOf(groupId).trim().isEmpty()) {
            return 0;
        }
        // LicenseUtil supplies the condition text and its two values as a pair. They must bind in
        // this order, after the group id placeholder.
        Object[] effect = LicenseUtil.inEffectParams();
        String sql = "select sum(d." + column + ") fsum from t_lic_licensedetail d where d.fgroupid = ? and "
                + LicenseUtil.inEffectCondition("d");
        // The id is trimmed text parsed as a long, so " 252 " and 252L give the same query.
        // Non-numeric text throws NumberFormatException.
        Object[] params = {Long.valueOf(String.valueOf(groupId).trim()), effect[0], effect[1]};
        // If no row comes back, the result is 0.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getInt("fsum") : 0);
    }

    /**
     * 记录许可操作日志
     */
    public static void addLog(String operation, String message) {
        // The id comes from the global id generator and the time from TimeServiceHelper, not from
        // the database clock. The user id is read from the request context bound to the calling
        // thread.
        DB.execute(DBRoute.base,
                "insert into t_lic_licenselog (fid, fuserid, foptime, foperation, fmessage) values (?, ?, ?, ?, ?)",
                new Object[] {DB.genGlobalLongId(), RequestContext.get().getCurrUserId(),
                        new Timestamp(TimeServiceHelper.now().getTime()), operation, message});
    }

    /**
     * 保存同步许可进度（LicenseCache.getUploadRegUserProgress 读取）
     */
    public static void updateUploadRegUserProgress(boolean syncing, int hasSyncNum, int syncTotal,
            boolean updateSuccess, boolean downloadSuccess, boolean finished, boolean error) {
        // The counts and flags are packed into one SyncLicenseProgressInfo in argument order and
        // serialized with fastjson. The JSON is stored under the upload progress cache type and
        // keyed by the current account id, so progress is kept per account.
        SyncLicenseProgressInfo info = new SyncLicenseProgressInfo(syncing, hasSyncNum, syncTotal, updateSuccess,
                downloadSuccess, finished, error);
        LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UploadRegUserProgress(), RequestContext.get().getAccountId(),
                JSON.toJSONString(info));
    }

    /**
     * 已分配许可的用户及其分组（导出用）：每个用户一行，键 name、number、phone、email、groups（分组名，以"，"分隔）
     */
    public static List<Map<String, String>> getCloudUserInfo() {
        // Names from LicenseGroupUtil's map, keyed by group id, take precedence. The queried
        // group.name is used only for ids missing from that map.
        Map<String, String> groupNames = LicenseGroupUtil.getLicenseGroup(null);
        // The LinkedHashMap keeps users in first-seen order, which is the user.id order of the
        // query, so exported rows follow that order.
        Map<String, Map<String, String>> users = new LinkedHashMap<>(16);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("lic_cloud_user_info", "lic_userlicensegroup",
                "user.id,user.name,user.number,user.phone,user.email,group.id,group.name", null, "user.id")) {
            for (Row row : ds) {
                String userId = row.getString("user.id");
                // 用户已不存在（已删除）时没有工号，其许可行不导出
                if (userId == null || "0".equals(userId) || row.getString("user.number") == null) {
                    continue;
                }
                // Only a user's first row fills name, number, phone and email. Later rows for the
                // same user only append group names.
                Map<String, String> user = users.computeIfAbsent(userId, k -> {
                    Map<String, String> info = new LinkedHashMap<>(8);
                    info.put("name", row.getString("user.name"));
                    info.put("number", row.getString("user.number"));
                    info.put("phone", row.getString("user.phone"));
                    info.put("email", row.getString("user.email"));
                    info.put("groups", "");
                    return info;
                });
                String groupName = groupNames.get(row.getString("group.id"));
                if (groupName == null) {
                    groupName = row.getString("group.name");
                }
                // A row whose group has no name in either source adds nothing. Names are joined
                // with a full-width comma, so groups 标准用户 and 流程服务云版 give "标准用户，流程服务云版".
                if (groupName != null) {
                    String groups = user.get("groups");
                    user.put("groups", groups.isEmpty() ? groupName : groups + "，" + groupName);
                }
            }
        }
        return new ArrayList<>(users.values());
    }

    /**
     * 记录分组有变化、等待同步的用户
     */
    public static void addUsers2LicGroupDif(Set<Long> userIds) {
        // Null or empty input returns before any query, which also avoids building an IN list with
        // no placeholders.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Long[] ids = userIds.toArray(new Long[0]);
        // First reads which ids already have a pending row, so only the others are inserted. The
        // placeholder list is built for ids.length values.
        Set<Long> exists = DB.query(DBRoute.base, "select fuserid from t_lic_usergroupdif where fuserid in "
                + LicenseUtil.placeholders(ids.length), ids, rs -> {
                    Set<Long> result = new java.util.HashSet<>(16);
                    while (rs.next()) {
                        result.add(rs.getLong("fuserid"));
                    }
                    return result;
                });
        // A single timestamp is taken once and shared by every inserted row.
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        List<Object[]> params = new ArrayList<>(ids.length);
        // Ids already pending keep their original fcreatetime. The input is a Set, so no id is
        // inserted twice in one call.
        Arrays.stream(ids).filter(id -> !exists.contains(id)).forEach(id -> params.add(new Object[] {id, now}));
        // The batch is skipped when every id already exists.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.base, "insert into t_lic_usergroupdif (fuserid, fcreatetime) values (?, ?)", params);
        }
    }
}
