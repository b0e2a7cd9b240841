/*
 * Drives the user licence page's toolbar actions other than assignment. These cover sync and
 * update against a licence server that refuses them, permission and admin checks, and cache
 * clearing. They also cover Excel export, the reason shown behind a row's status, the log and
 * report forms, and cancelling import and export. data() seeds admin 1 with three permission
 * items, users 2 and 3 on both seats of group G01, and the T_OPEN_3RDAPPS row that the data-centre
 * check needs; addRow adds more rows. System properties steer which paths run, and clearSettings
 * removes license.upload and license.uniquefield after each test.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.license.HostTestBase;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/** Sync, clear cache, export, exception reasons, log forms and import/export checks. */
class UserLicenseGroupSyncTest extends HostTestBase {

    /**
     * The failure text that both buttons show and that the sync log, its detail and the licence
     * log record when the licence server cannot be reached.
     */
    private static final String REFUSED = "许可服务器不可用：无法连接许可服务器";

    @AfterEach
    void clearSettings() {
        System.clearProperty("license.upload");
        System.clearProperty("license.uniquefield");
    }

    /** Admin 1 with the permission items, users 2 and 3 (same phone) in group G01 (2 of 2 seats), an upgraded data centre. */
    private static void data() {
        sql("insert into t_sec_user (fid, fnumber, fname, fusername, fphone, femail, fenable, fisforbidden) values "
                        + "(1, 'admin', '管理员', 'admin', '100', 'a@x.com', '1', '0'), (2, 'u2', '张三', 'zhang', '200', 'z@x.com', '1', '0'), "
                        + "(3, 'u3', '李四', 'li', '300', 'l@x.com', '1', '0')",
                "insert into t_sec_user_u (fid, fusername) values (1, 'admin'), (2, 'zhang'), (3, 'li')",
                "insert into t_perm_admin (fuserid, flevel, fistop, fallusers) values (1, '10', '1', '1')",
                "insert into t_perm_permitem (fid, fname) values ('/=HRYOD/F55R', '同步许可'), ('3FI6562GTYVY', '更新许可'), ('4730fc9f000004ae', '导出')",
                "insert into t_perm_userperm (fuserid, fentitynum, fpermitemid) values (1, 'lic_userlicensegroup', '/=HRYOD/F55R'), "
                        + "(1, 'lic_userlicensegroup', '3FI6562GTYVY'), (1, 'lic_userlicensegroup', '4730fc9f000004ae')",
                "insert into T_OPEN_3RDAPPS (fid) values (1773307281585239040)",
                "insert into t_lic_group (fid, fnumber, ftype) values (1001, 'G01', '1'), (1002, 'G02', '2'), (1003, 'G03', '1')",
                "insert into t_lic_group_l (fid, flocaleid, fname) values (1001, 'zh_CN', '标准用户'), (1002, 'zh_CN', '特性'), (1003, 'zh_CN', '未购')",
                "insert into t_lic_license (fid, fname, ftype, factivedate, fexpdate) values (10, '许可', '1', dateadd(day, -10, now()), dateadd(day, 300, now()))",
                "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) "
                        + "values (11, 10, 1001, 2, 2, 0, dateadd(day, -10, now()), dateadd(day, 300, now()))",
                "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus, flicensesource) values "
                        + "(501, 2, 1001, '3', '3', '1'), (502, 3, 1001, '2', '2', '1')");
    }

    /**
     * First column of the first row as text, or null when the query returns nothing.
     */
    private static String one(String sql) {
        return DB.query(DBRoute.base, sql, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The text shown by a click on the row's status (messages without their line ends). */
    private String reason(long pk) {
        // Output lines are joined with '|' after dropping CR-LF pairs and the message prefix. A
        // message therefore compares as bare text, while other kinds such as an error keep their
        // prefix; no output gives "".
        return String.join("|", host.exec("link billlistap " + pk + " syncstatus")).replace("\r\n", "").replace("message: ", "");
    }

    /**
     * Every added row is in status 3; the source and sync log id choose how the reason is looked
     * up.
     */
    private void addRow(long pk, long user, long group, String source, long syncLog) {
        sql("insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus, fstatus, flicensesource, fsynclogid) values ("
                + pk + ", " + user + ", " + group + ", '3', '3', '" + source + "', " + syncLog + ")");
    }

    @Test
    void syncIsRefusedByTheLicenceServerAndLogged() {
        data();
        host.exec("open lic_userlicensegroup");
        List<String> lines = host.exec("item btnreguser toolbarap");
        // The refusal appears as a confirm, and the lists are still refreshed afterwards.
        assertTrue(lines.contains("confirm: 更新许可异常：" + REFUSED + " [OK]"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("list rows: billlistap")), "lists refreshed");
        // One failed sync log records the refusal in its description, in its detail's reason and
        // in a licence log entry.
        assertEquals("0", one("select fsuccess from t_lic_licsynclog"));
        assertEquals(REFUSED, one("select fdescription from t_lic_licsynclog"));
        assertEquals(REFUSED, one("select d.freason from t_lic_licsynclogdetail d join t_lic_licsynclog l on l.fid = d.ftaskid"));
        assertEquals(REFUSED, one("select fmessage from t_lic_licenselog where foperation = '更新许可异常'"));
        // no setting passes the refusal: high availability, public cloud, the update button
        System.setProperty("license.highavailability", "true");
        System.setProperty("license.pubtenanttype", "true");
        // The update button under these settings is refused the same way, leaving two failed logs
        // and no successful one.
        assertTrue(host.exec("item updatelicense toolbarap").contains("confirm: 更新许可异常：" + REFUSED + " [OK]"));
        assertEquals("2", one("select count(*) from t_lic_licsynclog where fsuccess = '0'"));
        assertEquals("0", one("select count(*) from t_lic_licsynclog where fsuccess = '1'"));
    }

    @Test
    void syncNeedsThePermissionItemAnAdminAndUpgradedAccounts() {
        data();
        host.exec("open lic_userlicensegroup");
        // Each removal lets the next check fail first: without the sync permission item, sync
        // stops at once.
        sql("delete from t_perm_userperm where fpermitemid = '/=HRYOD/F55R'");
        assertEquals(List.of("error: 无\"许可分配用户\"的\"同步许可\"权限，请联系管理员。"), host.exec("item btnreguser toolbarap"));
        // Update keeps its own permission item, so with the data-centre row gone it fails on the
        // upgrade check instead.
        sql("delete from T_OPEN_3RDAPPS");
        assertTrue(host.exec("item updatelicense toolbarap").get(0).startsWith("error: 数据中心acc1未升级"));
        sql("insert into t_perm_userperm (fuserid, fentitynum, fpermitemid) values (1, 'lic_userlicensegroup', '/=HRYOD/F55R')",
                "delete from t_perm_admin");
        assertEquals(List.of("error: 非管理员，无同步许可权限。"), host.exec("item btnreguser toolbarap"));
        assertEquals(List.of("error: 非管理员，无更新许可权限。"), host.exec("item updatelicense toolbarap"));
        assertEquals("0", one("select count(*) from t_lic_licsynclog"));
    }

    @Test
    void clearCacheDropsCachedObjectsAndModuleCaches() {
        data();
        host.exec("open lic_userlicensegroup");
        host.exec("tab tabap warn");
        // Sets an upload progress and loads a licence, an assignment row and a user into the
        // cache; the database is then changed underneath them.
        LicenseServiceHelper.updateUploadRegUserProgress(true, 1, 2, false, false, false, false);
        BusinessDataServiceHelper.loadFromCache(new Object[] {10L}, "lic_license");
        BusinessDataServiceHelper.loadFromCache(new Object[] {501L}, "lic_userlicensegroup");
        BusinessDataServiceHelper.loadFromCache(new Object[] {2L}, "bos_user");
        sql("update t_lic_license set fname = '新许可'", "update t_lic_userlicensegroup set fsyncstatus = '4' where fid = 501",
                "update t_sec_user set fname = '王五' where fid = 2", "update t_lic_group_l set fname = '新名' where fid = 1001");
        // Refresh alone still shows the old group name, and the cache still returns the old user
        // name.
        assertTrue(host.exec("item btnfresh toolbarap").stream().anyMatch(l -> l.contains("group.name=标准用户")));
        assertEquals("张三", BusinessDataServiceHelper.loadFromCache(new Object[] {2L}, "bos_user").get(2L).getString("name"));

        // Clearing drops the upload progress, reloads the cached objects with the new values and
        // rereads group names; the refreshed list then shows both changes.
        host.exec("item clearcache toolbarap");
        assertNull(LicenseCache.getUploadRegUserProgress());
        assertEquals("新许可", BusinessDataServiceHelper.loadFromCache(new Object[] {10L}, "lic_license").get(10L).getString("softwarename"));
        assertEquals("4", BusinessDataServiceHelper.loadFromCache(new Object[] {501L}, "lic_userlicensegroup").get(501L).getString("syncstatus"));
        assertEquals("王五", BusinessDataServiceHelper.loadFromCache(new Object[] {2L}, "bos_user").get(2L).getString("name"));
        assertEquals("新名", LicenseGroupUtil.getLicenseGroup((String) null).get("1001"));
        assertTrue(host.exec("item btnfresh toolbarap").stream().anyMatch(l -> l.contains("501 | user.name=王五 |") && l.endsWith("syncstatus=4")));
    }

    @Test
    void exportWritesTheUsersWithTheirGroups() throws Exception {
        data();
        // a licence row of a user that no longer exists is left out
        addRow(503, 9, 1001, "1", 0);
        host.exec("open lic_userlicensegroup");
        List<String> lines = host.exec("item exportuserlicense toolbarap");
        LocalDate now = LocalDate.now();
        // The file name ends with the month and day, two digits each, so month 3, day 7 gives
        // _0307.
        String name = String.format("导出列表_用户许可分组_%02d%02d.xlsx", now.getMonthValue(), now.getDayOfMonth());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("download: tempfile/") && lines.get(0).endsWith(name + "&a=t"), lines.toString());
        // The path lies between the download prefix and the final four characters &a=t, and is
        // resolved against FileService's root directory.
        String url = lines.get(0).substring("download: ".length(), lines.get(0).length() - 4);
        try (InputStream in = Files.newInputStream(FileService.rootDir().resolve(url));
             Workbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("许可分组", sheet.getRow(0).getCell(4).getStringCellValue());
            // The last row index 2 means a header plus the two seeded users; row 503 is not
            // written.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("张三", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("标准用户", sheet.getRow(1).getCell(4).getStringCellValue());
        }
        // With permissions still granted, the admin check fails. Once they are removed too, the
        // permission error shows, so the permission is checked first.
        sql("delete from t_perm_admin");
        assertEquals(List.of("error: 非管理员，无导出权限。"), host.exec("item exportuserlicense toolbarap"));
        sql("delete from t_perm_userperm");
        assertEquals(List.of("error: 无\"许可分配用户\"的\"导出\"权限，请联系管理员。"), host.exec("item exportuserlicense toolbarap"));
    }

    @Test
    void reasonComesFromTheAssignLogOrTheSyncDetails() {
        data();
        // User 3's phone becomes 600 so it matches a detail of sync log 77; the other phone
        // detail, 999, belongs to no seeded user. Sync log 78 is the newest, and its detail has
        // only a description.
        sql("update t_sec_user set fphone = '600' where fid = 3",
                "insert into t_lic_assignlog (fid, fassignuserid, fgroupid, foperate, fstatus, fdescription) values "
                        + "(1, 2, 1001, '0', '0', '旧原因'), (2, 2, 1001, '0', '0', '分配失败'), (3, 2, 1001, '0', '1', '成功')",
                "insert into t_lic_licsynclog (fid, foptime) values (77, dateadd(day, -1, now())), (78, now())",
                "insert into t_lic_licsynclogdetail (fid, ftaskid, fphone, fsuccess, freason, foperation) values "
                        + "(1, 77, '600', '0', '手机号不合法', 'add'), (2, 77, '999', '0', '别人的原因', 'add')",
                "insert into t_lic_licsynclogdetail (fid, ftaskid, fsuccess, freason, fdescription, foperation) values "
                        + "(3, 77, '0', '标准用户(G01)总数减少', null, 'reduceTotal'), (4, 77, '0', '特性（G02）分组减少', null, 'reduceGroup'), "
                        + "(5, 77, '1', '成功', null, 'add'), (6, 78, '0', null, '最新日志的原因', 'sync')");
        // Rows 602 to 604 point at log 77, while rows 501 and 502 from data() have none.
        addRow(601, 2, 1001, "6", 0);
        addRow(602, 3, 1001, "1", 77);
        addRow(603, 2, 1001, "1", 77);
        addRow(604, 2, 1002, "1", 77);
        host.exec("open lic_userlicensegroup");
        // source 6 without a sync log: newest failed assign log of this user and group
        assertEquals("分配失败", reason(601));
        // the user's own detail wins over the common failures
        assertEquals("手机号不合法", reason(602));
        // common failures: reduceTotal/reduceGroup only for the group named in parentheses
        assertEquals("标准用户(G01)总数减少", reason(603));
        // Detail 4 names G02 in full-width parentheses and still matches row 604's group 1002.
        assertEquals("特性（G02）分组减少", reason(604));
        // no sync log on the row: the newest sync log; its blank reason falls back to the description
        assertEquals("最新日志的原因", reason(501));
        // rows in status 1 or 2 get no lookup
        assertEquals("", reason(502));
    }

    @Test
    void reasonIsFoundFromTheData() {
        data();
        // Users 4 to 8 each break one rule: 4 is not enabled, 5 is forbidden, 6 shares user 3's
        // email and 7 shares user 3's username. User 8 is plain and is tried against a missing
        // group 9999, the unbought G03 and the full G01.
        sql("insert into t_sec_user (fid, fnumber, fname, fusername, fphone, femail, fenable, fisforbidden) values "
                        + "(4, 'u4', 'P4', 'p4', '', '', '0', '0'), (5, 'u5', 'P5', 'p5', '', '', '1', '1'), "
                        + "(6, 'u6', 'P6', 'p6', '', 'l@x.com', '1', '0'), (7, 'u7', 'P7', 'li', '', '', '1', '0'), (8, 'u8', 'P8', 'p8', '', '', '1', '0')",
                "insert into t_sec_user_u (fid, fusername) values (4, 'p4'), (5, 'p5'), (6, 'p6'), (7, 'li'), (8, 'p8')");
        addRow(601, 4, 1001, "1", 0);
        addRow(602, 5, 1001, "1", 0);
        addRow(603, 8, 9999, "1", 0);
        addRow(604, 6, 1001, "1", 0);
        addRow(605, 7, 1001, "1", 0);
        addRow(606, 8, 1003, "1", 0);
        addRow(607, 8, 1001, "1", 0);
        host.exec("open lic_userlicensegroup");
        assertEquals("人员的状态为“禁用”。", reason(601));
        assertEquals("用户的状态为“禁用”。", reason(602));
        assertEquals("不存在该许可分组。", reason(603));
        assertEquals("存在相同邮箱的用户（工号u3）。", reason(604));
        assertEquals("存在相同的用户名（工号：u3），请及时修改。", reason(605));
        // G03 exists as a group but has no licence detail row, so it counts as not bought.
        assertEquals("未购（G03）未购买。", reason(606));
        // G01 has 2 seats and 2 assigned, so row 607 lacks a seat.
        assertEquals("标准用户（G01）站点数不足。", reason(607));
        // With ten seats the data shows no fault, so the reason points at the enterprise platform.
        sql("update t_lic_licensedetail set ftotalcount = 10");
        assertEquals("企业平台中该用户未分配标准用户（G01）或不存在该用户，请登录企业平台查看。", reason(607));
        System.setProperty("license.upload", "false");
        assertEquals("注册用户信息不上传，请检查租户管理中心参数配置", reason(607));
        System.clearProperty("license.upload");
        // The public-cloud flag stays set for the rest of the test, so the later phone checks run
        // with it too. Under it alone no reason is found and an error is printed.
        System.setProperty("license.pubtenanttype", "true");
        assertEquals("error: 没有查找到该用户的相关异常日志。", reason(607));
        System.setProperty("license.highavailability", "true");
        // With phone as the unique field under high availability, user 8's empty phone is
        // reported. Setting it to 200, user 2's phone, then reports a clash.
        System.setProperty("license.uniquefield", "phone");
        assertEquals("多数据中心去重合并唯一标识字段 phone 为空。", reason(607));
        sql("update t_sec_user set fphone = '200' where fid = 8");
        assertEquals("存在相同手机号，请及时修改。", reason(607));
    }

    @Test
    void logFormsOpenInNewTabsAndTheReportIsBroughtForward() {
        data();
        host.exec("open lic_userlicensegroup");
        // Each log form opens in a new main tab and is closed before the next button is clicked.
        assertTrue(host.exec("item btnreguserlog toolbarap").get(0).startsWith("form opened: lic_licensesynclog page=page1lic_licensesynclog show=MainNewTabPage"));
        host.exec("close");
        assertTrue(host.exec("item btnlicassignlog toolbarap").get(0).contains("show=MainNewTabPage entity=lic_assignlog (placeholder)"));
        host.exec("close");
        assertTrue(host.exec("item licsnapshot toolbarap").get(0).contains("show=MainNewTabPage entity=lic_snapshot (placeholder)"));
        host.exec("close");
        assertEquals(List.of("form opened: lic_licensereport page=licensereport-page1 show=MainNewTabPage (placeholder)"),
                host.exec("item licensereport toolbarap"));
        // The list page is made active again, since opening the report made the report active.
        host.exec("activate lic_userlicensegroup");
        // A second click brings the open report forward instead of opening another, so two views
        // remain.
        assertEquals(List.of("form activated: lic_licensereport page=licensereport-page1"), host.exec("item licensereport toolbarap"));
        assertEquals(2, host.views().size());
        host.exec("activate lic_userlicensegroup");
        sql("delete from t_perm_admin");
        assertEquals(List.of("error: 非管理员，无许可报表权限。"), host.exec("item licensereport toolbarap"));
    }

    @Test
    void importAndExportListAreCancelledForNonAdmins() {
        data();
        host.exec("open lic_userlicensegroup");
        // An admin's import goes ahead. After the admin row is removed, both import and export
        // list are cancelled with an error.
        assertEquals(List.of("operation: importdata done"), host.exec("op importdata"));
        sql("delete from t_perm_admin");
        assertEquals(List.of("error: 非管理员，无导入用户许可权限。", "operation: importdata cancelled"), host.exec("op importdata"));
        assertEquals(List.of("error: 非管理员，无导出用户许可权限。", "operation: exportlist cancelled"), host.exec("op exportlist"));
    }
}
