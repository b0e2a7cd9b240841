/*
 * Tracks which users belong to which license groups. Each user gets a small integer bitmap index,
 * and group membership is stored as rows of (group id, index). getOrCreateUserIndexs hands out the
 * indexes, and addLicUserGroup and removeLicUserGroup write membership rows through toParams.
 * getAllAccountGroupUserIndexs reads those rows for the current account through the base route and
 * for each other account of the tenant over its own connection, decoding both through
 * readGroupIndexs. getLicAllocateNumberByGroupIds merges the per-account sets, so an index present
 * in several accounts is counted once.
 */
package kd.bos.license.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.license.util.LicenseUtil;

/**
 * 高可用模式下分组与用户的关系：每个用户有一个位图索引（lic_userbitmapindex），
 * 分组的用户以索引集合保存（t_lic_groupuserrel）
 */
public class LicenseUserRelEngine {

    /**
     * Shared by add, which clears existing pairs before reinserting, and by remove; the parameters
     * are group id then bitmap index, the same order toParams produces.
     */
    private static final String DELETE_REL_SQL = "delete from t_lic_groupuserrel where fgroupid = ? and fbitmapindex = ?";

    private LicenseUserRelEngine() {
    }

    /**
     * 各分组已分配的用户数：所有账套中该分组的不同索引数；没有分配的分组不在结果中
     */
    public static Map<Long, Integer> getLicAllocateNumberByGroupIds(List<Long> groupIds) {
        // Union across accounts: if account A has group 5 -> {1,2} and account B has group 5 ->
        // {2,3}, the merged set is {1,2,3}, so group 5 reports 3, not 4.
        Map<Long, Set<Integer>> merged = new HashMap<>(16);
        for (Map<Long, Set<Integer>> groupIndexs : getAllAccountGroupUserIndexs(groupIds).values()) {
            groupIndexs.forEach((groupId, indexs) -> merged.computeIfAbsent(groupId, k -> new HashSet<>()).addAll(indexs));
        }
        Map<Long, Integer> result = new HashMap<>(16);
        merged.forEach((groupId, indexs) -> result.put(groupId, indexs.size()));
        return result;
    }

    /**
     * 各账套的 分组id -> 用户索引集合；groupIds 为 null 时取全部分组。
     * 当前账套读基础库，其他账套读其数据库（未配置数据库的账套略过）
     */
    public static Map<String, Map<Long, Set<Integer>>> getAllAccountGroupUserIndexs(List<Long> groupIds) {
        Map<String, Map<Long, Set<Integer>>> result = new LinkedHashMap<>(4);
        // An empty list returns at once because placeholders(0) would give an empty in list; null
        // means no filter at all.
        if (groupIds != null && groupIds.isEmpty()) {
            return result;
        }
        String sql = "select fgroupid, fbitmapindex from t_lic_groupuserrel"
                + (groupIds == null ? "" : " where fgroupid in " + LicenseUtil.placeholders(groupIds.size()));
        // The same array is bound by DB.query and by the JDBC loop below, so its order must match
        // the placeholders built above.
        Object[] params = groupIds == null ? new Object[0] : groupIds.toArray();
        // The current account is put first, and LinkedHashMap keeps that order for callers that
        // iterate the result.
        String currentAccountId = RequestContext.get().getAccountId();
        result.put(currentAccountId, DB.query(DBRoute.base, sql, params, LicenseUserRelEngine::readGroupIndexs));
        for (Account account : AccountUtils.getAllAccounts(RequestContext.get().getTenantId())) {
            // The current account was already read through the base route, so it is skipped here
            // along with null entries.
            if (account == null || account.getAccountId().equals(currentAccountId)) {
                continue;
            }
            Properties dbInfo = AccountUtils.getTenantDBInfo(account);
            if (dbInfo == null) {
                continue;
            }
            // Connection, statement and result set are closed by try-with-resources. Any failure
            // is rethrown as IllegalStateException naming the account, so one failing account
            // aborts the whole read instead of yielding a partial map.
            try (Connection conn = MCDBUtil.getConnection(account, dbInfo); PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    result.put(account.getAccountId(), readGroupIndexs(rs));
                }
            } catch (Exception e) {
                throw new IllegalStateException("读取账套 " + account.getAccountId() + " 的许可分配失败：" + e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Groups rows by fgroupid; repeated (group, index) rows collapse in the HashSet. It does not
     * close the result set, which belongs to the caller.
     */
    private static Map<Long, Set<Integer>> readGroupIndexs(ResultSet rs) throws SQLException {
        Map<Long, Set<Integer>> groupIndexs = new HashMap<>(16);
        while (rs.next()) {
            groupIndexs.computeIfAbsent(rs.getLong("fgroupid"), k -> new HashSet<>()).add(rs.getInt("fbitmapindex"));
        }
        return groupIndexs;
    }

    /**
     * 用户的位图索引，没有的新分配（当前最大索引 + 1）
     */
    public static synchronized Map<Long, Integer> getOrCreateUserIndexs(Set<Long> userIds) {
        Map<Long, Integer> result = new HashMap<>(16);
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        DB.query(DBRoute.base, "select fid, fbitmapindex from t_lic_userbitmapindex where fid in "
                + LicenseUtil.placeholders(userIds.size()), userIds.toArray(), rs -> {
                    while (rs.next()) {
                        result.put(rs.getLong("fid"), rs.getInt("fbitmapindex"));
                    }
                    return null;
                });
        // On an empty table max() is SQL NULL and getInt returns 0, so the first index is 1; if
        // the max is 7, two new users get 8 and 9.
        int next = DB.query(DBRoute.base, "select max(fbitmapindex) fmax from t_lic_userbitmapindex",
                rs -> rs.next() ? rs.getInt("fmax") : 0);
        List<Object[]> params = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            if (!result.containsKey(userId)) {
                // Pre-increment, so the same new value goes into both the result and the insert
                // row.
                result.put(userId, ++next);
                params.add(new Object[] {userId, next});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.base, "insert into t_lic_userbitmapindex (fid, fbitmapindex) values (?, ?)", params);
        }
        return result;
    }

    /**
     * 把用户索引加入分组
     */
    public static void addLicUserGroup(Map<Long, List<Integer>> groupUserIndexs) {
        List<Object[]> params = toParams(groupUserIndexs);
        if (params.isEmpty()) {
            return;
        }
        // 先删后插，已有的关系不重复
        DB.executeBatch(DBRoute.base, DELETE_REL_SQL, params);
        DB.executeBatch(DBRoute.base, "insert into t_lic_groupuserrel (fgroupid, fbitmapindex) values (?, ?)", params);
    }

    /**
     * 从分组移除用户索引
     */
    public static void removeLicUserGroup(Map<Long, List<Integer>> groupUserIndexs) {
        List<Object[]> params = toParams(groupUserIndexs);
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.base, DELETE_REL_SQL, params);
        }
    }

    /**
     * Flattens the map into (groupId, index) rows. A null map, null key, null list or null index
     * is skipped, and duplicates are not removed, so {5:[1,1]} yields two rows.
     */
    private static List<Object[]> toParams(Map<Long, List<Integer>> groupUserIndexs) {
        List<Object[]> params = new ArrayList<>(16);
        if (groupUserIndexs == null) {
            return params;
        }
        for (Map.Entry<Long, List<Integer>> entry : groupUserIndexs.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (Integer index : entry.getValue()) {
                if (index != null) {
                    params.add(new Object[] {entry.getKey(), index});
                }
            }
        }
        return params;
    }
}
