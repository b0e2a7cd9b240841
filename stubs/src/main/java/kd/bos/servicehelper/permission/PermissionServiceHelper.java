// Stand-in for the host platform: permission checks, all read from tables:
// t_perm_admin (admins: user, level, top, all users), t_perm_adminorg (orgs an admin governs),
// t_sec_userposition (users' departments, giving the users in an admin's orgs), t_perm_userperm (granted items).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.UserScopeResult;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        return exists("select 1 from t_perm_admin where fuserid = ?", userId);
    }

    /** Whether the user is an administrator of the given level (e.g. "10"). */
    public static boolean isAdminUser(long userId, String adminLevel) {
        return exists("select 1 from t_perm_admin where fuserid = ? and flevel = ?", userId, adminLevel);
    }

    public static List<Long> getAdminChargeOrgs(long userId) {
        return longs("select distinct forgid from t_perm_adminorg where fuserid = ? order by forgid", userId);
    }

    /**
     * Users in the administrator's scope: all users when the admin row has fallusers '1', else the users with
     * a position in an org the admin governs (their own part-time positions included when includePartJob).
     * A user who is no administrator governs nobody.
     */
    public static UserScopeResult getAdminChargeUser(long userId, boolean includePartJob) {
        if (exists("select 1 from t_perm_admin where fuserid = ? and fallusers = ?", userId, "1")) {
            return new UserScopeResult(true, new ArrayList<>());
        }
        if (!isAdminUser(userId)) {
            return new UserScopeResult(false, new ArrayList<>());
        }
        String sql = "select distinct p.fid from t_sec_userposition p join t_perm_adminorg a on a.forgid = p.fdptid"
                + " where a.fuserid = ?" + (includePartJob ? "" : " and p.fispartjob = '0'") + " order by p.fid";
        return new UserScopeResult(false, longs(sql, userId));
    }

    /** Whether the permission item on the entity is granted to the user (in the app, when both sides name one). */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        String sql = "select 1 from t_perm_userperm where fuserid = ? and fentitynum = ? and fpermitemid = ?";
        if (appId == null || appId.trim().isEmpty()) {
            return exists(sql, userId, entityNum, permItemId);
        }
        return exists(sql + " and (fappid is null or fappid = '' or fappid = ?)", userId, entityNum, permItemId, appId);
    }

    private static boolean exists(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next());
    }

    private static List<Long> longs(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
