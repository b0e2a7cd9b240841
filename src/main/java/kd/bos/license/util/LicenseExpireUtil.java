/*
 * Keeps the table of expiry reminders in step with the license details by deleting records whose
 * group and end date no longer match.
 */
package kd.bos.license.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 许可到期提醒：t_lic_expirenotice 记录已提醒过的分组及其到期日
 */
public class LicenseExpireUtil {

    private LicenseExpireUtil() {
    }

    /**
     * 许可变更后重置到期提醒：分组已不在许可中，或到期日已变的提醒记录删除，以便按新许可重新提醒
     */
    public static void updateExpireNoticeStatus() {
        // A notice row survives only if some detail row has the same group and end date. For
        // example, a notice for group 5 ending D1 is deleted once the license shows group 5 ending
        // D2.
        DB.execute(DBRoute.base, "delete from t_lic_expirenotice where not exists (select 1 from t_lic_licensedetail d "
                + "where d.fgroupid = t_lic_expirenotice.fgroupid and d.fenddate = t_lic_expirenotice.fenddate)");
    }
}
