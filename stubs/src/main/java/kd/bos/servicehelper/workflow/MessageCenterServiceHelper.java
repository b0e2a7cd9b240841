// Stand-in for the host platform: message centre; SMS sends are the rows of t_message_sms (fsuccess '1' = sent).
package kd.bos.servicehelper.workflow;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.message.api.SmsUsingQuantities;

public class MessageCenterServiceHelper {
    public static SmsUsingQuantities getSmsUsingQuantitySummary() {
        return DB.query(DBRoute.base, "select count(1) fcount from t_message_sms where fsuccess = ?",
                new Object[] {"1"}, rs -> {
                    SmsUsingQuantities summary = new SmsUsingQuantities();
                    summary.setSuccessSum(rs.next() ? rs.getLong(1) : 0L);
                    return summary;
                });
    }
}
