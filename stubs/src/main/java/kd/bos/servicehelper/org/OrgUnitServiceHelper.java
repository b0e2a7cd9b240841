// Stand-in for the host platform: org units, read from table t_org_org (corporate = fislegalentity '1').
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgUnitServiceHelper {
    /** Corporate (legal-entity) orgs as maps holding their id (Long); disabled ones only when asked. */
    public static List<Map<String, Object>> getCorporateOrg(boolean includeDisabled) {
        String sql = "select fid from t_org_org where fislegalentity = ?"
                + (includeDisabled ? "" : " and fenable = ?") + " order by fnumber";
        Object[] params = includeDisabled ? new Object[] {"1"} : new Object[] {"1", "1"};
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<Map<String, Object>> orgs = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> org = new HashMap<>(4);
                org.put("id", rs.getLong("fid"));
                orgs.add(org);
            }
            return orgs;
        });
    }
}
