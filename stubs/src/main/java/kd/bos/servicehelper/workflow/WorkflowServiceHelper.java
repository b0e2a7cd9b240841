// Stand-in for the host platform: workflow service; processes are the rows of t_wf_process (fenable '1' = enabled).
package kd.bos.servicehelper.workflow;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class WorkflowServiceHelper {
    public static long getEnableProcessCount() {
        return DB.query(DBRoute.base, "select count(1) fcount from t_wf_process where fenable = ?",
                new Object[] {"1"}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
