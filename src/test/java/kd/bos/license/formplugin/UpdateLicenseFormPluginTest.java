/*
 * Drives the licence update wizard and the update notice through the test host, then checks
 * printed output, the active tab, visible controls and database rows. Each test seeds a current
 * V5.0 licence and a trial V6.0 licence with user assignments. The wizard compares the two over
 * three difference tabs: groups, assignments and user status. On confirm it moves the trial into
 * the current licence tables, empties the trial tables and may first write a type '0' snapshot.
 * The LicenseCache write lock is shared state: an opened wizard takes it, closing releases it, and
 * opening is refused while someone else holds it.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.HostTestBase;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

/** Licence update wizard (lic_updatelicense) and update notice (lic_license_upnotice). */
class UpdateLicenseFormPluginTest extends HostTestBase {

    /**
     * Spliced in as a begin and end date pair, from 30 days ago to 300 days ahead, so every detail
     * row seeded with it is in effect today.
     */
    private static final String DAYS = "dateadd(day, -30, current_date), dateadd(day, 300, current_date)";

    /** Current licence V5.0 and (as a licence download would leave it) trial licence V6.0 with users. */
    private static void data() {
        // Current licence 1 holds groups 40, 16, 200, 7 and 8, and the trial holds 13, 16, 7 and
        // 8. So 40 and 200 disappear and 13 appears, which the difference tests rely on. Users 2,
        // 3 and 1 are synced to groups 40, 7 and 7.
        sql("insert into t_sec_user (fid, fname, fphone, femail) values (1, '管理员', '13800000000', 'a@x.com'), "
                        + "(2, '张三', '13900000002', 'z@x.com'), (3, '李四', '13900000003', 'l@x.com')",
                "insert into t_lic_group (fid, ftype) values (40, '1'), (13, '1'), (16, '1'), (200, '2'), (7, '1'), (8, '1')",
                "insert into t_lic_group_l (fid, flocaleid, fname) values (40, 'zh_CN', '轻应用用户'), (13, 'zh_CN', '标准用户'), "
                        + "(16, 'zh_CN', '短信'), (200, 'zh_CN', '特性'), (7, 'zh_CN', '财务用户'), (8, 'zh_CN', '人力用户')",
                "insert into t_lic_license (fid, fname, fproductid, factivedate, fexpdate, fproductversion) values (1, '云平台', 'p', " + DAYS + ", '5.0')",
                "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fbegindate, fenddate) values "
                        + "(11, 1, 40, 10, 1, " + DAYS + "), (12, 1, 16, 5, 0, " + DAYS + "), (13, 1, 200, 1, 0, " + DAYS + "), "
                        + "(14, 1, 7, 8, 2, " + DAYS + "), (15, 1, 8, 3, 0, " + DAYS + ")",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus) values "
                        + "(31, 2, 40, '1', '1'), (32, 3, 7, '1', '1'), (33, 1, 7, '1', '1')",
                "insert into t_message_sms (fid, fsuccess) values (1, '1')");
        // Kept apart so that tests which use up the trial by confirming can seed it again before
        // reopening the wizard.
        trial();
    }

    /**
     * Moves user 2 from group 40 to 13 and leaves user 3 in group 7, but with sync status and
     * status '0', which the wizard shows as 不可用. The active date is yesterday, and the 2100-01-01
     * expiry is printed as 不限.
     */
    private static void trial() {
        sql("insert into t_lic_license_trial (fid, fname, fproductid, factivedate, fexpdate, fproductversion) "
                        + "values (2, '云平台', 'p', dateadd(day, -1, current_date), '2100-01-01', '6.0')",
                "insert into t_lic_licdetail_trial (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fbegindate, fenddate) values "
                        + "(21, 2, 13, 5, 0, " + DAYS + "), (22, 2, 16, 10, 0, " + DAYS + "), (23, 2, 7, 4, 0, " + DAYS + "), "
                        + "(24, 2, 8, 3, 0, " + DAYS + ")",
                "insert into t_lic_userlicgroup_trial (fid, fuserid, fgroupid, fsyncstatus, fstatus) values "
                        + "(41, 2, 13, '1', '1'), (42, 3, 7, '0', '0'), (43, 1, 7, '1', '1')");
    }

    /**
     * Reads only the first column of the first row, so it serves both for counts and for single
     * values such as a fid or fgroupid; -1 means no row.
     */
    private static int count(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /**
     * Null means no type '0' snapshot exists, which tests use to show that no backup was written.
     */
    private static String snapshot() {
        return DB.query(DBRoute.base, "select fdata from T_LIC_Snapshot where fsnapshottype = '0'", rs -> rs.next() ? rs.getString(1) : null);
    }

    /** list rows as "col=value|col=value" strings of the given columns */
    private List<String> rows(String list, String... cols) {
        // Column values are joined with '|' in the order given, so expected strings must list the
        // columns in that same order.
        return host.listRows(list).stream().map(r -> {
            StringBuilder sb = new StringBuilder();
            for (String c : cols) {
                sb.append(sb.length() == 0 ? "" : "|").append(r.get(c));
            }
            return sb.toString();
        }).collect(Collectors.toList());
    }

    private static boolean has(List<String> lines, String text) {
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void openListsBothLicencesOnTheFirstTab() {
        data();
        List<String> out = host.exec("open lic_updatelicense");
        // Yesterday's date, matching the trial's factivedate of current_date minus one day, is the
        // start of the new lease range.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        assertTrue(has(out, "controls: update_beforediv +13 [云平台 V5.0 | [租赁日期 | "), out.toString());
        // Groups of type '1' show their total in parentheses, e.g. 财务用户(8) from ftotalcount 8 and
        // 短信(5) from 5. The type '2' group 200 shows its name only.
        assertTrue(has(out, "| 财务用户(8) | ") && has(out, "| 特性 | ") && has(out, "| 短信(5) | "));
        assertTrue(has(out, "controls: update_afterdiv +11 [云平台 V6.0 | [租赁日期 | " + today + " 至 不限] | "), out.toString());
        assertEquals("lic_groupdif", host.activeTab("tabap"));
        // On the first tab only next and cancel are offered; confirm, previous and close come
        // later.
        assertTrue(host.isVisible("btnok") && host.isVisible("btncancel"));
        assertFalse(host.isVisible("confirm_update") || host.isVisible("lastpage") || host.isVisible("close_button"));
    }

    @Test
    void openIsRefusedWhileTheTrialIsReset() {
        data();
        // The test holds the lock itself, as a trial reset would, so the open is refused with a
        // message and no form appears.
        assertTrue(LicenseCache.requireWriteLock());
        List<String> out = host.exec("open lic_updatelicense");
        assertTrue(out.contains("message: 新许可正在试算，请稍后再尝试。") && out.contains("form not opened: lic_updatelicense"), out.toString());
        LicenseCache.releaseWriteLock();
        // Once the lock is released, opening succeeds and the wizard takes the lock, so a further
        // requireWriteLock fails.
        host.exec("open lic_updatelicense");
        assertFalse(LicenseCache.requireWriteLock());
    }

    @Test
    void nextAndPreviousWalkTheTabs() {
        data();
        host.exec("open lic_updatelicense\nclick lastpage");
        assertEquals("lic_groupdif", host.activeTab("tabap"));
        host.exec("click btnok");
        assertEquals("lic_assigndif", host.activeTab("tabap"));
        assertTrue(host.isVisible("lastpage") && host.isVisible("showassigndif") && !host.isVisible("showstatusdif"));
        host.exec("click btnok");
        assertEquals("lic_userstatusdif", host.activeTab("tabap"));
        assertTrue(host.isVisible("confirm_update") && host.isVisible("showstatusdif"));
        assertFalse(host.isVisible("btnok") || host.isVisible("showassigndif"));
        host.exec("click lastpage");
        assertEquals("lic_assigndif", host.activeTab("tabap"));
        assertFalse(host.isVisible("confirm_update"));
    }

    @Test
    void resourceDifferencesPerGroup() {
        data();
        List<String> out = host.exec("open lic_updatelicense");
        // Now and new show assigned/total from the current and trial detail rows. 财务用户 goes from
        // 2/8 to 0/4 and is marked 减站. 标准用户 exists only in the trial (0 to 0/5, 加模), while 特性 and
        // 轻应用用户 exist only in the current licence (减模). 人力用户 keeps 0/3 and gets no remark.
        assertEquals(List.of("标准用户|0|0/5|加模", "特性|0/1|0|减模", "短信|1/50000|1/100000|加站", "财务用户|2/8|0/4|减站",
                        "人力用户|0/3|0/3|", "轻应用用户|1/10|0|减模"),
                rows("billlistap_assign", "group_name", "licenseassign_now", "licenseassign_new", "licenseassign_remark"));
        // Counted from 0, rows 1, 3 and 5 are the three rows whose remark is a reduction.
        assertTrue(out.contains("list style: billlistap_assign [row 1 licenseassign_remark red, row 3 licenseassign_remark red, "
                + "row 5 licenseassign_remark red]"), out.toString());
        // Showing differences only drops 人力用户, whose counts are unchanged, and serial numbers
        // restart at 1.
        host.exec("set showassigndif true");
        assertEquals(List.of("1|标准用户", "2|特性", "3|短信", "4|财务用户", "5|轻应用用户"), rows("billlistap_assign", "serial_number", "group_name"));
    }

    @Test
    void afterCountsComeFromTheTrialMapUnlessTheNewLicenceControlsAmounts() {
        data();
        System.setProperty("kd.accounts", "acc1,acc2");
        // Per-account user id lists; only accounts named in kd.accounts count, so acc9's entry for
        // group 8 is ignored and 人力用户 stays 0/3. Group 7 takes the distinct ids 1, 2 and 3 from
        // acc1 and acc2, giving 3/4. Group 13 has seven ids against five seats and shows 5/5.
        LicenseCacheMrg.putCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(),
                Map.of("acc1", "{\"13\":[1,2,3,4,5,6,7],\"7\":[1,2]}", "acc2", "{\"7\":[2,3]}", "acc9", "{\"8\":[1]}"));
        host.exec("open lic_updatelicense");
        assertEquals(List.of("标准用户|5/5", "特性|0", "短信|1/100000", "财务用户|3/4", "人力用户|0/3", "轻应用用户|0"),
                rows("billlistap_assign", "group_name", "licenseassign_new"));
        // Adding the type '2' group 186 to the trial makes the new licence control amounts. After
        // the reload, the counts come from the trial rows' fassignedcount of 0 instead of the map.
        sql("insert into t_lic_licdetail_trial (fentryid, fid, fgroupid, ftotalcount, fassignedcount) values (25, 2, 186, 1, 0)",
                "insert into t_lic_group (fid, ftype) values (186, '2')",
                "insert into t_lic_group_l (fid, flocaleid, fname) values (186, 'zh_CN', '控制站点')");
        host.exec("set showassigndif true");
        assertTrue(rows("billlistap_assign", "group_name", "licenseassign_new").containsAll(List.of("标准用户|0/5", "财务用户|0/4")));
    }

    @Test
    void userDifferencesFollowTheParentGroupAndNarrow() {
        data();
        host.exec("open lic_updatelicense");
        assertEquals(List.of("张三|轻应用用户|标准用户|可用|可用", "李四|财务用户|财务用户|可用|不可用", "管理员|财务用户|财务用户|可用|可用"),
                rows("billlistap_userstatus", "user_name", "group_name_now", "group_name_new", "user_synstatus_now", "user_synstatus_new"));
        // On the third tab with differences only, user 2 stays for the group change and user 3 for
        // the status change, while user 1 drops out.
        host.exec("click btnok\nclick btnok\nset showstatusdif true");
        assertEquals(List.of("张三", "李四"), rows("billlistap_userstatus", "user_name"));
        host.exec("search filtercontainerap group_name 标准");
        assertEquals(List.of("张三"), rows("billlistap_userstatus", "user_name"));
        // Search matches fragments: 0003 occurs only in user 3's phone, and the search still
        // applies inside the difference filter.
        host.exec("search filtercontainerap user_phone 0003");
        assertEquals(List.of("李四"), rows("billlistap_userstatus", "user_name"));
        // With the filter off, the search runs over all users, and the single match is numbered
        // from 1.
        host.exec("set showstatusdif false\nsearch filtercontainerap user_name 管理");
        assertEquals(List.of("1|管理员"), rows("billlistap_userstatus", "serial_number", "user_name"));
    }

    @Test
    void confirmWithoutSnapshotUpdatesAtOnceAfterABackup() {
        data();
        // With no snapshot row, no backup dialog opens and the update runs at once.
        List<String> out = host.exec("open lic_updatelicense\nclick btnok\nclick btnok\nclick confirm_update");
        assertFalse(has(out, "lic_license_backup"));
        assertEquals("lic_updateresult", host.activeTab("tabap"));
        assertEquals("更新成功", host.fieldValue("updatesuccess"));
        assertTrue(host.isVisible("close_button") && host.isVisible("vectorap") && !host.isVisible("vectoraperror"));
        assertTrue(snapshot().contains("\"fproductversion\":\"5.0\""), snapshot());
        // The first fid read is 2, the trial licence's id, so the trial header is now in the
        // current table.
        assertEquals(2, count("select fid from t_lic_license"));
        // The copied detail for group 13 counts user 2, whose assignment moved from 40 to 13.
        assertEquals(1, count("select fassignedcount from t_lic_licensedetail where fgroupid = 13"));
        assertEquals(13, count("select fgroupid from t_lic_userlicensegroup where fuserid = 2"));
        assertEquals(0, count("select (select count(1) from t_lic_license_trial) + (select count(1) from t_lic_licdetail_trial)"
                + " + (select count(1) from t_lic_userlicgroup_trial)"));
    }

    @Test
    void theBackupDialogDecidesWhetherToBackUp() {
        data();
        // An existing snapshot makes confirm ask, through the backup dialog, whether to overwrite
        // it.
        sql("insert into T_LIC_Snapshot (fid, fsnapshottype, fdata) values (9, '0', '{}')");
        List<String> out = host.exec("open lic_updatelicense\nclick confirm_update");
        assertTrue(has(out, "form opened: lic_license_backup") && has(out, "callback=updateConfirm"), out.toString());
        // The dialog's return value is spelled dierctUpdate; it updates without touching the
        // stored snapshot, which stays {}.
        host.exec("return value dierctUpdate");
        assertEquals("lic_updateresult", host.activeTab("tabap"));
        assertEquals("{}", snapshot());
        assertEquals(2, count("select fid from t_lic_license"));

        // The earlier confirm emptied the trial, so it is seeded again, and the finished wizard is
        // closed before reopening.
        trial();
        host.exec("close\nopen lic_updatelicense\nclick confirm_update\nreturn value backUpAndUpdate");
        assertEquals("更新成功", host.fieldValue("updatesuccess"));
        // Backing up now stores the current licence, which after the first update is version 6.0.
        assertTrue(snapshot().contains("\"fproductversion\":\"6.0\""), snapshot());

        trial();
        // Any other return value cancels: the wizard stays on its first tab and the trial is kept.
        host.exec("close\nopen lic_updatelicense\nclick confirm_update\nreturn value other");
        assertEquals("lic_groupdif", host.activeTab("tabap"));
        assertEquals(1, count("select count(1) from t_lic_license_trial"));
    }

    @Test
    void withoutACurrentLicenceTheUpdateRunsAtOnceWithoutBackup() {
        data();
        // Without a current licence there is nothing to back up, so even with a snapshot present
        // no dialog opens and the snapshot stays {}.
        sql("delete from t_lic_licensedetail", "delete from t_lic_license",
                "insert into T_LIC_Snapshot (fid, fsnapshottype, fdata) values (9, '0', '{}')");
        assertFalse(has(host.exec("open lic_updatelicense\nclick confirm_update"), "lic_license_backup"));
        assertEquals("更新成功", host.fieldValue("updatesuccess"));
        assertEquals("{}", snapshot());
        assertEquals(2, count("select fid from t_lic_license"));
    }

    @Test
    void aFailedUpdateShowsTheFailure() {
        data();
        // The trial header is gone but its four detail rows remain. The update fails, the success
        // icon is hidden, and neither the current licence nor the trial details change.
        sql("delete from t_lic_license_trial");
        host.exec("open lic_updatelicense\nclick confirm_update");
        assertEquals("lic_updateresult", host.activeTab("tabap"));
        assertEquals("更新许可发生异常，请稍后重试。", host.fieldValue("updatesuccess"));
        assertFalse(host.isVisible("vectorap"));
        assertEquals(1, count("select fid from t_lic_license"));
        assertEquals(4, count("select count(1) from t_lic_licdetail_trial"));
    }

    @Test
    void aFailureHalfWayChangesNothing() {
        data();
        // Dropping a column of a trial table makes the update fail part way. The licence, user
        // group, snapshot and trial are then all checked as before.
        sql("alter table t_lic_licgroupapps_trial drop column fmoduleid");
        host.exec("open lic_updatelicense\nclick confirm_update");
        assertEquals("更新许可发生异常，请稍后重试。", host.fieldValue("updatesuccess"));
        assertEquals(1, count("select fid from t_lic_license"));
        assertEquals(40, count("select fgroupid from t_lic_userlicensegroup where fuserid = 2"));
        assertNull(snapshot());
        assertEquals(1, count("select count(1) from t_lic_license_trial"));
    }

    @Test
    void closingTheWizardReleasesItsLockAndClosesTheNotice() {
        data();
        // bar_detail opens the wizard over the notice; cancelling the wizard closes both and
        // leaves no form open.
        List<String> out = host.exec("open lic_license_upnotice\nclick bar_detail\nclick btncancel");
        assertTrue(out.contains("form closed: lic_license_upnotice") && out.contains("form closed: lic_updatelicense"), out.toString());
        assertNull(host.top());
        assertTrue(LicenseCache.requireWriteLock());
        LicenseCache.releaseWriteLock();
    }

    @Test
    void noticeRemindLaterClearsTheTrialUnlessAWizardIsOpen() {
        data();
        List<String> out = host.exec("open lic_license_upnotice");
        assertEquals("系统检测到新的许可，请查看新旧许可的差异，以确定是否需要更新。", host.fieldValue("message"));
        assertTrue(has(host.exec("click bar_detail"), "form opened: lic_updatelicense"));
        // A second notice's remind-later is refused while the wizard holds the lock, and the trial
        // stays.
        out = host.exec("open lic_license_upnotice\nclick bar_remind");
        assertTrue(out.contains("tip: 当前有管理员正在浏览试算界面，请稍后再试。"), out.toString());
        assertEquals("lic_license_upnotice", host.top().getFormId());
        assertEquals(1, count("select count(1) from t_lic_license_trial"));

        // The forms opened above are closed before the notice is tried again.
        host.exec("close\nclose");
        // With no wizard open, remind-later closes the notice, deletes the trial licence and trial
        // user groups, and leaves the lock free.
        out = host.exec("open lic_license_upnotice\nclick bar_remind");
        assertTrue(out.contains("form closed: lic_license_upnotice"), out.toString());
        assertEquals(0, count("select count(1) from t_lic_license_trial") + count("select count(1) from t_lic_userlicgroup_trial"));
        assertTrue(LicenseCache.requireWriteLock());
    }
}
