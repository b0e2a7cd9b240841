/*
 * Assigns a set of users to a set of license groups inside a transaction under a distributed lock.
 * It first drops user ids unknown to t_sec_user, then works group by group. Users already assigned
 * with status 1 or 2 are skipped. An optional seat check can reject a whole group. Users in any
 * other sync status get their row rewritten, and the rest get new rows. Seat counts, legal-entity
 * used counts, high-availability user indexes, the pending-sync difference and the user-group
 * cache are updated to match. Log entries are written after the transaction closes, and the
 * per-group or per-user errors are returned.
 */
package kd.bos.license.engine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 把用户分配到许可分组（UserLicenseGroupUtil.addUserGroupsById 的实现）。
 * 高可用或控制站点数时直接占用站点（同步状态 1，改许可的已分配数）；否则待同步（同步状态 2，记录差异）
 */
public class LicenseAssignEngine {

    /**
     * Status 1 means the seat is already taken; status 2 means the assignment waits for the next
     * sync with the server.
     */
    private static final String SYNC_OK = "1";
    private static final String SYNC_WAIT = "2";

    private LicenseAssignEngine() {
    }

    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds, Long orgId, int licenseSource,
            boolean checkAmount) {
        // Returned even on early exit, so callers never get null.
        List<LicenseError> errors = new ArrayList<>(4);
        // With no users or no groups, nothing is locked, queried or logged.
        if (userIds == null || userIds.isEmpty() || groupIds == null || groupIds.isEmpty()) {
            return errors;
        }
        boolean highAvailability = LicenseUtil.isHighAvailabilityMode();
        // In direct mode seats are taken at once (status 1 and the detail's assigned count
        // changes); otherwise rows wait with status 2 and are recorded as a difference.
        boolean direct = highAvailability || LicenseCache.isCtrlAmount();
        String syncStatus = direct ? SYNC_OK : SYNC_WAIT;
        String status = direct ? "1" : "0";
        String source = String.valueOf(licenseSource);
        // A null org becomes 0, and legal-entity limits apply only when the org is non-zero and
        // that feature is enabled.
        long org = orgId == null ? 0L : orgId;
        boolean legal = org != 0L && UserLicenseGroupUtil.isEnableLegalPersonAssign();
        // The names are keyed by the group id as a string; a group with no name is reported by its
        // id.
        Map<String, String> groupNames = LicenseGroupUtil.getLicenseGroup(null);
        long operatorId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<LicenseAssignLog> logs = new ArrayList<>(16);
        // The transaction starts before the lock, and the lock name is shared by every call, so
        // concurrent assignments run one at a time.
        TXHandle h = TX.required();
        try (DLock lock = DLock.createReentrant("UserLicenseGroups")) {
            lock.lock();
            // The array gives both the placeholder count and the bind values for the IN list.
            Long[] ids = userIds.toArray(new Long[0]);
            Set<Long> validUsers = DB.query(DBRoute.base, "select fid from t_sec_user where fid in "
                    + LicenseUtil.placeholders(ids.length), ids, rs -> {
                        Set<Long> result = new LinkedHashSet<>(16);
                        while (rs.next()) {
                            result.add(rs.getLong("fid"));
                        }
                        return result;
                    });
            // Unknown ids are reported as USER errors and left out of validUsers, so no row or log
            // entry is made for them.
            String noUser = ResManager.loadKDString("此用户不存在", "LicenseAssignEngine_0", "bos-license-business");
            for (Long userId : userIds) {
                if (!validUsers.contains(userId)) {
                    errors.add(new LicenseError(LicenseError.LicenseErrorType.USER, userId, String.valueOf(userId), noUser));
                }
            }
            // Users that already hold the group with status 1 or 2 are skipped for that group and
            // give no error.
            Map<Long, Set<Long>> assigned = assignedUsers(validUsers, groupIds, false);
            // 分配异常（同步状态 3、4）的用户再次分配：原行改为新的分配
            Map<Long, Set<Long>> abnormal = assignedUsers(validUsers, groupIds, true);
            // Per-group remaining counts for this org; it is null when legal mode is off and is
            // read only in that mode.
            Map<Long, Integer> legalRemain = legal ? UserLicenseGroupUtil.getGroupReCount(groupIds, org) : null;
            Map<Long, Set<String>> addedGroups = new HashMap<>(16);
            List<Object[]> rows = new ArrayList<>(16);
            List<Object[]> again = new ArrayList<>(16);
            Timestamp assignTime = new Timestamp(now.getTime());
            // Groups are handled one at a time, so one group failing the seat check does not stop
            // the others.
            for (Long groupId : groupIds) {
                String name = groupNames.getOrDefault(String.valueOf(groupId), String.valueOf(groupId));
                // New users are the valid users minus those already assigned. For example, valid
                // {1,2,3} with {2} assigned to this group leaves {1,3}.
                List<Long> newUsers = new ArrayList<>(validUsers);
                newUsers.removeAll(assigned.getOrDefault(groupId, new HashSet<>()));
                if (newUsers.isEmpty()) {
                    continue;
                }
                // With legal mode on, free seats are capped by the org's remaining count, and a
                // group missing from that map counts as 0, so it fails whenever it has new users.
                if (checkAmount) {
                    int free = freeSeats(groupId);
                    if (legal) {
                        Integer remain = legalRemain.get(groupId);
                        free = Math.min(free, remain == null ? 0 : remain);
                    }
                    // All or nothing for each group: with 3 new users and 2 free seats, no user is
                    // assigned, one GROUP error is added and each of the 3 users gets a failed log
                    // entry.
                    if (newUsers.size() > free) {
                        String reason = ResManager.loadKDString("已经超过%s的最大许可数量。", "LicenseAssignEngine_1",
                                "bos-license-business", name);
                        errors.add(new LicenseError(LicenseError.LicenseErrorType.GROUP, groupId, name, reason));
                        for (Long userId : newUsers) {
                            logs.add(new LicenseAssignLog(now, operatorId, userId, reason, licenseSource, 0, groupId, false));
                        }
                        continue;
                    }
                }
                // Users whose row has another status keep a single row per user and group: the row
                // is updated instead of a second one being inserted.
                Set<Long> abnormalUsers = abnormal.getOrDefault(groupId, new HashSet<>());
                for (Long userId : newUsers) {
                    if (abnormalUsers.contains(userId)) {
                        // The order of values must match the SET list and then the WHERE user and
                        // group of the update statement below.
                        again.add(new Object[] {org, syncStatus, status, source, assignTime, userId, groupId});
                    } else {
                        // The order of values must match the insert column list. The sync log id
                        // starts at 0.
                        rows.add(new Object[] {DB.genGlobalLongId(), userId, groupId, org, syncStatus, status, source, assignTime, 0L});
                    }
                    logs.add(new LicenseAssignLog(now, operatorId, userId, "", licenseSource, 0, groupId, true));
                    // Group ids are kept as strings so they merge directly with the JSON string
                    // arrays in the user-group cache.
                    addedGroups.computeIfAbsent(userId, k -> new HashSet<>()).add(String.valueOf(groupId));
                }
                // Only direct mode changes the license detail's assigned count, by the number of
                // users added to this group.
                if (direct) {
                    UserLicenseGroupUtil.updateLicenseDetail(groupId, newUsers.size());
                }
                // Gets or creates the index for each new user and registers those indexes under
                // the group in the high-availability user relation.
                if (highAvailability) {
                    Map<Long, List<Integer>> rel = new HashMap<>(1);
                    rel.put(groupId, new ArrayList<>(LicenseUserRelEngine.getOrCreateUserIndexs(new HashSet<>(newUsers)).values()));
                    LicenseUserRelEngine.addLicUserGroup(rel);
                }
            }
            // Rows are written in one batch after the loop, so the seat checks above read the
            // database as it was before this call.
            if (!rows.isEmpty()) {
                DB.executeBatch(DBRoute.base, "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, "
                        + "fstatus, flicensesource, fassigntime, fsynclogid) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", rows);
            }
            if (!again.isEmpty()) {
                DB.executeBatch(DBRoute.base, "update t_lic_userlicensegroup set forgid = ?, fsyncstatus = ?, fstatus = ?, "
                        + "flicensesource = ?, fassigntime = ?, fsynclogid = 0 where fuserid = ? and fgroupid = ?", again);
            }
            // Recomputes the used count for every requested group in this org from rows with
            // status 1, including rows written earlier in this transaction.
            if (legal && !addedGroups.isEmpty()) {
                List<Object[]> params = new ArrayList<>(groupIds.size());
                groupIds.forEach(groupId -> params.add(new Object[] {org, groupId, org, groupId}));
                DB.executeBatch(DBRoute.base, "UPDATE t_lic_legalassign SET fusednum = (SELECT COUNT(1) FROM t_lic_userlicensegroup "
                        + "WHERE forgid = ? AND fgroupid = ? AND fsyncstatus = '1') WHERE forgid = ? AND fgroupid = ?", params);
            }
            // When not direct, the affected users are recorded as a difference so that a later
            // sync can push them.
            if (!direct && !addedGroups.isEmpty()) {
                LicenseServiceHelper.addUsers2LicGroupDif(addedGroups.keySet());
            }
            // Runs inside the locked block, so the cache is changed before the transaction
            // commits.
            updateUserGroupCache(addedGroups);
        } catch (RuntimeException e) {
            h.markRollback();
            throw e;
        } finally {
            // The handle is closed in every case, which commits unless a rollback was marked.
            h.close();
        }
        // Written after the transaction has closed, so the entries for both failed and succeeded
        // assignments are stored apart from the assignment rows.
        new LicenseServiceImpl().addAssignLogs(logs);
        return errors;
    }

    /** 分组 -> 已分配的用户（同步状态 1、2），abnormal 时为分配异常的用户 */
    private static Map<Long, Set<Long>> assignedUsers(Set<Long> userIds, Set<Long> groupIds, boolean abnormal) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (userIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>(userIds);
        params.addAll(groupIds);
        params.add(SYNC_OK);
        params.add(SYNC_WAIT);
        String sql = "select fuserid, fgroupid from t_lic_userlicensegroup where fuserid in " + LicenseUtil.placeholders(userIds.size())
                + " and fgroupid in " + LicenseUtil.placeholders(groupIds.size()) + " and fsyncstatus " + (abnormal ? "not in" : "in") + " (?, ?)";
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong("fgroupid"), k -> new HashSet<>()).add(rs.getLong("fuserid"));
            }
            return result;
        });
    }

    /**
     * 空闲站点数 = 今天有效的明细的（总数 - 已分配数）- 待同步的用户数；
     * 分组没有今天有效的明细时（未生效），取尚未开始的明细
     */
    private static int freeSeats(Long groupId) {
        Object[] effect = LicenseUtil.inEffectParams();
        String sql = "select count(1) fcount, sum(d.ftotalcount - d.fassignedcount) ffree from t_lic_licensedetail d where d.fgroupid = ? and ";
        int[] inEffect = DB.query(DBRoute.base, sql + LicenseUtil.inEffectCondition("d"), new Object[] {groupId, effect[0], effect[1]},
                rs -> rs.next() ? new int[] {rs.getInt("fcount"), rs.getInt("ffree")} : new int[2]);
        // The count, not the sum, decides whether the group has any detail in effect today,
        // because a detail with no free seats still counts as in effect.
        int free = inEffect[0] > 0 ? inEffect[1] : DB.query(DBRoute.base, sql + "d.fbegindate > ?", new Object[] {groupId, effect[0]},
                rs -> rs.next() ? rs.getInt("ffree") : 0);
        int unsync = DB.query(DBRoute.base, "select count(1) fcount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = ?",
                new Object[] {groupId, SYNC_WAIT}, rs -> rs.next() ? rs.getInt("fcount") : 0);
        return free - unsync;
    }

    /** 用户已分配分组缓存中有值的用户，加上新分组 */
    private static void updateUserGroupCache(Map<Long, Set<String>> addedGroups) {
        if (addedGroups.isEmpty()) {
            return;
        }
        String type = LicenseCacheMrg.getType4UserLicenseGroups();
        Map<String, String> changed = new HashMap<>(16);
        addedGroups.forEach((userId, groups) -> {
            String cached = LicenseCacheMrg.getCache(type, String.valueOf(userId));
            if (cached != null && !cached.trim().isEmpty()) {
                Set<String> all = new HashSet<>(JSON.parseArray(cached, String.class));
                all.addAll(groups);
                changed.put(String.valueOf(userId), JSON.toJSONString(all));
            }
        });
        LicenseCacheMrg.putCache(type, changed);
    }
}
