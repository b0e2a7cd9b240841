// Stand-in for the host platform: system parameters per app and org, read from table t_bas_sysparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** Parameter key -> value (text) of the app at the org; empty when none is set. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        long orgId = appParam.getOrgId() == null ? 0L : appParam.getOrgId();
        return DB.query(DBRoute.base, "select fkey, fvalue from t_bas_sysparam where fappid = ? and forgid = ?",
                new Object[] {appParam.getAppId(), orgId}, rs -> {
                    Map<String, Object> params = new HashMap<>(16);
                    while (rs.next()) {
                        params.put(rs.getString("fkey"), rs.getString("fvalue"));
                    }
                    return params;
                });
    }
}
