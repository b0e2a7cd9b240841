/*
 * Exercises the standard development configuration list (lic_stddevcfglist) and its edit form
 * (lic_stddevcfg). Group 252's only in-effect detail carries a chosen total. The tests check that
 * enabling, adding through the picker and saving are refused once enabled or configured rows would
 * pass that total. They also check that comment codes render as texts, that the pickers filter
 * forms and apps, and which app of an unheld group is offered under each licence mode. Results are
 * read back through count() on t_lic_standdevconfig and the three count labels.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.HostTestBase;

class StandardDevGroupTest extends HostTestBase {

    private static final String ENABLE_REFUSED = "tip: 启用失败，已经超过标准开发的最大许可数量。";
    private static final String ADD_REFUSED = "tip: 新增失败，已经超过标准开发的最大许可数量。";

    /** Group 252 licensed {@code total} today (plus an expired detail), mode 1; forms f1..f5, apps, three configuration rows (102, 103 enabled). */
    private static void data(int total) {
        // Detail 12 ended yesterday, so only detail 11's total counts. Rows 102 and 103 are
        // enabled, and 101 is disabled with reduce_count. Forms f4, f5 and f6 each differ from f3
        // in one column (model type, isv, type), while f1 and f2 are already configured.
        sql("insert into t_lic_group (fid, fnumber, ftype) values (252, 'G252', '2')",
            "insert into t_lic_group_l (fid, flocaleid, fname) values (252, 'zh_CN', '标准开发')",
            "insert into t_lic_group (fid, fnumber, ftype) values (9, 'G9', '1')",
            "insert into t_lic_license (fid, fname, fmodetype, factivedate) values (1, 'L', 1, dateadd(day, -10, now()))",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fbegindate, fenddate) values (11, 1, 252, "
                + total + ", dateadd(day, -10, now()), dateadd(day, 100, now()))",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fbegindate, fenddate) values (12, 1, 252, 5, dateadd(day, -10, now()), dateadd(day, -1, now()))",
            "insert into t_lic_licensegroupapps (fdetailid, fentryid, fbizappid) values (1, 11, 'app1')",
            "insert into t_meta_entitydesign (fid, fnumber) values ('f1', 'f1'), ('f2', 'f2'), ('f3', 'f3')",
            "insert into t_meta_entitydesign_l (fid, flocaleid, fname) values ('f1', 'zh_CN', '表单一'), ('f2', 'zh_CN', '表单二'), ('f3', 'zh_CN', '表单三')",
            "insert into t_meta_formdesign (fid, fnumber, fname, fmodeltype, ftype, fisv) values ('f1', 'f1', 'F1', 'BillFormModel', '0', 'isv1'), "
                + "('f2', 'f2', 'F2', 'BillFormModel', '0', 'isv1'), ('f3', 'f3', 'F3', 'BillFormModel', '0', 'isv1'), "
                + "('f4', 'f4', 'F4', 'BaseFormModel', '0', 'isv1'), ('f5', 'f5', 'F5', 'BillFormModel', '0', 'kingdee'), ('f6', 'f6', 'F6', 'BillFormModel', '1', 'isv1')",
            "insert into t_meta_bizapp (fid, fnumber, fname, fisv, fdeploystatus) values ('app1', 'a1', 'A1', 'kingdee', '2'), "
                + "('app2', 'a2', 'A2', 'kingdee', '2'), ('2AN7+R08B0/5', 'a9', 'A9', 'kingdee', '2'), ('app3', 'a3', 'A3', 'kingdee', '0')",
            "insert into t_lic_standdevconfig (fid, fentitytypeid, fbizappid, fstatus, fcomment, fmodifytime) values "
                + "(101, 'f1', 'app1', 'false', 'reduce_count', '2026-01-02'), (102, 'f2', 'app1', 'true', 'reduce_module', '2026-01-03'), "
                + "(103, 'f1', 'app2', 'true', 'other', '2026-01-01')");
    }

    private String run(String commands) {
        return String.join("\n", host.exec(commands));
    }

    /**
     * where is concatenated raw, so "1 = 1" counts every row.
     */
    private static int count(String where) {
        return DB.query(DBRoute.base, "select count(*) c from t_lic_standdevconfig where " + where, rs -> rs.next() ? rs.getInt("c") : 0);
    }

    /**
     * Label order is total, enabled and remaining. A total of 3 with 102 and 103 enabled gives 3,
     * 2, 1.
     */
    private void assertLabels(String sum, String used, String last) {
        assertEquals(List.of(sum, used, last), List.of(host.labelText("label_sum"), host.labelText("label_used"), host.labelText("label_last")));
    }

    @Test
    void listShowsNamesCommentTextsDefaultOrderAndCounts() {
        data(3);
        host.exec("open lic_stddevcfglist");
        List<String> rows = host.listRows("billlistap").stream()
                .map(r -> r.get("id") + " " + r.get("bizobject.name") + " " + r.get("status") + " " + r.get("comment"))
                .collect(Collectors.toList());
        // Codes reduce_module and reduce_count are shown as texts, while "other" stays as stored.
        assertEquals(List.of("103 表单一 true other", "102 表单二 true 未购买开发服务运行时-融合版许可分组。",
                "101 表单一 false 由于减站导致站点数不足。"), rows);
        assertLabels("3", "2", "1");
    }

    @Test
    void enableUpToTheTotalEnablesAndClearsCommentsOfEnabledRows() {
        data(3);
        host.exec("open lic_stddevcfglist\nselect billlistap 101");
        // A total of 3 lets 101 join 102 and 103. No row keeps a comment afterwards.
        assertTrue(run("op enable").contains("operation: enable done"));
        assertEquals(3, count("fstatus = 'true'"));
        assertEquals(0, count("fcomment <> ''"));
    }

    @Test
    void enableBeyondTheTotalIsRefusedAndEnabledRowsCountOnce() {
        data(2);
        host.exec("open lic_stddevcfglist");
        // With total 2 already used by two enabled rows, enabling 101 is refused, and 101 keeps
        // its status and comment.
        String out = run("select billlistap 101\nop enable");
        assertTrue(out.contains(ENABLE_REFUSED), out);
        assertEquals(1, count("fid = 101 and fstatus = 'false' and fcomment = 'reduce_count'"));

        // Enabling the already enabled 102 and 103 does not count them twice, so it succeeds under
        // total 2 and clears their comments.
        assertTrue(run("select billlistap 102 103\nop enable").contains("operation: enable done"));
        assertEquals(0, count("fstatus = 'true' and fcomment <> ''"));
    }

    @Test
    void addOpensTheFilteredPickerAndSavesReturnedFormsEnabled() {
        data(4);
        host.exec("open lic_stddevcfglist");
        // The multi-select picker lists only f3 among f1 to f6.
        String out = run("op new_donothing");
        assertTrue(out.contains("form opened: bos_devp_formtreelistf7"), out);
        assertTrue(out.contains(" multi filter="), out);
        assertTrue(out.contains("row 0: f3 |") && !out.contains("row 1:"), out);

        // f3 is saved enabled with creator 1 (kd.user.id), giving four rows and labels 4, 3, 1.
        host.exec("return f3");
        assertEquals(1, count("fentitytypeid = 'f3' and fstatus = 'true' and fcreaterid = 1"));
        assertEquals(4, host.listRows("billlistap").size());
        assertLabels("4", "3", "1");
    }

    @Test
    void addIsRefusedWhenEnabledRowsReachTheTotal() {
        data(2);
        host.exec("open lic_stddevcfglist");
        // Two enabled rows already match total 2, so the picker never opens.
        String out = run("op new_donothing");
        assertTrue(out.contains(ADD_REFUSED), out);
        assertFalse(out.contains("form opened"), out);
    }

    @Test
    void addSavesNothingWhenTheReturnedFormsExceedTheFreeCount() {
        data(3);
        host.exec("open lic_stddevcfglist\nop new_donothing");
        // Total 3 leaves one free slot, so returning two forms is refused as a whole, and the row
        // count and labels stay unchanged.
        assertTrue(run("return f3 f4").contains(ADD_REFUSED));
        assertEquals(3, count("1 = 1"));
        assertLabels("3", "2", "1");
    }

    @Test
    void showAppsOpensThePickerOfControlledApps() {
        data(3);
        host.exec("open lic_stddevcfglist");
        // Only app1 is listed; it is the app linked to detail 11 in t_lic_licensegroupapps.
        String out = run("op showapps");
        assertTrue(out.contains("form opened: lic_showappsf7llist"), out);
        assertTrue(out.contains("row 0: app1 |") && !out.contains("row 1:"), out);
    }

    @Test
    void configFormPicksFormAndAppAndSaves() {
        data(3);
        host.exec("open lic_stddevcfg");
        // This picker is single-select: its output has no " multi".
        String out = run("f7 bizobject");
        assertTrue(out.contains("form opened: bos_devp_formtreelistf7") && !out.contains(" multi"), out);
        host.exec("return f3");
        assertEquals("f3", ((DynamicObject) host.fieldValue("bizobject")).getString("id"));

        out = run("f7 bizapp");
        // app1 and app2 are offered, while app3 (deploy status '0') and app '2AN7+R08B0/5' are
        // not, under mode 1.
        assertTrue(out.contains("row 0: app1 |") && out.contains("row 1: app2 |") && !out.contains("row 2:"), out);
        host.exec("return app1");
        assertTrue(run("op save").contains("operation: save done"));
        assertEquals(1, count("fentitytypeid = 'f3' and fbizappid = 'app1'"));
    }

    @Test
    void saveIsRefusedOnlyForANewFormWhenConfiguredFormsReachTheTotal() {
        data(2);
        // With total 2 reached, saving the new form f3 is refused. Saving f1, which is already
        // configured, succeeds and makes a third f1 row next to 101 and 103.
        host.exec("open lic_stddevcfg\nf7 bizobject\nreturn f3");
        String out = run("op save");
        assertTrue(out.contains("error: 已达到最大可配置数，无法新增。"), out);
        assertEquals(0, count("fentitytypeid = 'f3'"));

        host.exec("f7 bizobject\nreturn f1");
        assertTrue(run("op save").contains("operation: save done"));
        assertEquals(3, count("fentitytypeid = 'f1'"));
    }

    @Test
    void appOfAnUnheldGroupIsOfferedInModes2And4OrWhenHeldOrConfigured() {
        data(3);
        host.exec("open lic_stddevcfg");
        String unheld = "2AN7+R08B0/5 |";
        // The picker is opened, its listed rows are read from the output, and an empty return
        // closes it.
        for (String mode : new String[] {"2", "4"}) {
            sql("update t_lic_license set fmodetype = " + mode);
            assertTrue(run("f7 bizapp\nreturn").contains(unheld));
        }
        sql("update t_lic_license set fmodetype = 1");
        // Under mode 1 the app is hidden. It shows again once group 9 gets a detail, or once row
        // 101 is configured with it.
        assertFalse(run("f7 bizapp\nreturn").contains(unheld));
        sql("insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount) values (13, 1, 9, 1)");
        assertTrue(run("f7 bizapp\nreturn").contains(unheld));
        sql("delete from t_lic_licensedetail where fentryid = 13",
            "update t_lic_standdevconfig set fbizappid = '2AN7+R08B0/5' where fid = 101");
        assertTrue(run("f7 bizapp\nreturn").contains(unheld));
    }
}
