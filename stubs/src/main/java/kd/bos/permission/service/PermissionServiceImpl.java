// Stand-in for the host platform: permission service; top admins are the rows of t_perm_admin with fistop '1'.
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminInfo;

public class PermissionServiceImpl implements PermissionService {
    @Override
    public List<AdminInfo> getTopAdminInfo() {
        return DB.query(DBRoute.base, "select fuserid from t_perm_admin where fistop = ? order by fuserid",
                new Object[] {"1"}, rs -> {
                    List<AdminInfo> admins = new ArrayList<>();
                    while (rs.next()) {
                        admins.add(new AdminInfo(rs.getLong("fuserid")));
                    }
                    return admins;
                });
    }
}
