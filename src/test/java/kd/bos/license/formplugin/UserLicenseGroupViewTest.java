package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.license.HostTestBase;
import kd.bos.license.engine.LicenseSnapshotEngine;

/** User licence page, viewing: lists, tabs, legal persons and filters. */
class UserLicenseGroupViewTest extends HostTestBase {

    /** Groups 101 in effect (5), 102 not yet (3), 103 expired (2), feature 104 and unlimited 105; users 2..4. */
    static void data() {
        sql("insert into t_perm_admin (fuserid, flevel, fistop, fallusers) values (1, '10', '1', '1')",
            "insert into T_OPEN_3RDAPPS (fid) values (1773307281585239040)",
            "insert into t_sec_user (fid, fnumber, fname, fusername, fphone) values (1, 'admin', '管理员', 'admin', '1'), "
                + "(2, 'u2', '张三', 'zs', '2'), (3, 'u3', '李四', 'ls', '3'), (4, 'u4', '王五', 'ww', '')",
            "insert into t_lic_group (fid, fnumber, ftype) values (101, 'G1', '1'), (102, 'G2', '1'), (103, 'G3', '1'), "
                + "(104, 'G4', '2'), (105, 'G5', '1')",
            "insert into t_lic_group_l (fid, flocaleid, fname) values (101, 'zh_CN', '协同'), (102, 'zh_CN', '财务'), "
                + "(103, 'zh_CN', '人力'), (104, 'zh_CN', '特性'), (105, 'zh_CN', '不限')",
            "insert into t_lic_license (fid, fname) values (1, 'lic')",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) values "
                + "(11, 1, 101, 5, 1, 4, dateadd(day, -10, current_date), dateadd(day, 100, current_date)), "
                + "(12, 1, 102, 3, 0, 3, dateadd(day, 10, current_date), dateadd(day, 100, current_date)), "
                + "(13, 1, 103, 2, 0, 2, dateadd(day, -100, current_date), dateadd(day, -10, current_date)), "
                + "(14, 1, 104, 9, 0, 9, dateadd(day, -10, current_date), dateadd(day, 100, current_date)), "
                + "(15, 1, 105, 999999, 0, 0, dateadd(day, -10, current_date), dateadd(day, 100, current_date))",
            "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus, flicensesource) values "
                + "(1001, 2, 101, 201, '1', '1', '2'), (1002, 3, 101, 201, '3', '0', '2'), (1003, 4, 102, 0, '2', '0', '2'), "
                + "(1004, 4, 101, 0, '4', '0', '2')");
    }

    static void legalPersons() {
        sql("insert into t_bas_sysparam (fappid, forgid, fkey, fvalue) values ('83bfebc8000037ac', 100000, 'legal_person_assign', 'true')",
            "insert into t_org_org (fid, fnumber, fname, fislegalentity) values (201, 'O1', '甲公司', '1'), (202, 'O2', '乙公司', '1'), "
                + "(203, 'O3', '丙公司', '1'), (301, 'D1', '研发部', '0')",
            "insert into t_perm_adminorg (fuserid, forgid) values (1, 201), (1, 202)",
            "insert into t_lic_legalassign (fid, forgid, fgroupid, fassignednum, fusednum) values (1, 201, 101, 4, 1), (2, 202, 101, 3, 0)");
    }

    private String run(String commands) {
        return String.join("\n", host.exec(commands));
    }

    private List<Object> column(String list, String key) {
        return host.listRows(list).stream().map(r -> r.get(key) instanceof Long || r.get(key) instanceof Integer ? r.get(key)
                : String.valueOf(r.get(key))).collect(Collectors.toList());
    }

    @Test
    void openShowsGroupsOfTheLicenceAndUsedUsers() {
        data();
        String out = run("open lic_userlicensegroup");
        assertTrue(out.contains("visibility: btnreguser, syncstatus shown"));
        assertTrue(out.contains("visibility: updatelicense, licsnapshot, status hidden"));
        assertTrue(out.contains("visibility: exportuserlicense shown"));
        // in effect, then not yet, then expired; feature and unlimited groups left out
        assertEquals(List.of("协同", "财务（未生效）", "人力（已过期）"), column("groupinfolist", "group_name"));
        assertEquals(List.of(5, 3, 2), column("groupinfolist", "group_total"));
        assertEquals(List.of(1, 0, 0), column("groupinfolist", "group_used"));
        assertEquals(List.of(2, 0, 0), column("groupinfolist", "group_warn"));
        assertTrue(out.contains("row 1 group_name grey") && out.contains("row 2 group_warn grey") && !out.contains("row 0 group_name grey"));
        // used tab: statuses 1 and 2
        assertEquals(List.of(1001L, 1003L), column("billlistap", "id"));
        assertEquals(List.of("协同", "财务"), column("billlistap", "group.name"));
        assertTrue(out.contains("tab: used_unused caption = 已使用（1）") && out.contains("tab: warn caption = 异常（2）"));
    }

    @Test
    void openFollowsTheDeploymentAndNamesAccountsNotUpgraded() {
        data();
        System.setProperty("kd.accounts", "acc1,acc2");
        System.setProperty("kd.account.acc2.db.url", "jdbc:h2:mem:w56acc2;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        System.setProperty("license.highavailability", "true");
        System.setProperty("kd.lang", "en_US");
        sql("update t_perm_admin set fistop = '0'");
        String out = run("open lic_userlicensegroup");
        assertTrue(out.contains("error: 数据中心acc2未升级，"));
        assertTrue(out.contains("visibility: updatelicense, licsnapshot, status shown"));
        assertTrue(out.contains("visibility: exportuserlicense hidden"));
        assertTrue(host.listRows("billlistap").get(0).containsKey("status"));
        assertFalse(host.listRows("billlistap").get(0).containsKey("syncstatus"));
        // names without an en_US row come from the plug-in's group map (zh_CN)
        assertEquals(List.of("协同", "财务"), column("billlistap", "group.name"));
    }

    @Test
    void usedCountIsTheLiveAllocationCappedAtTheTotal() {
        data();
        sql("insert into t_lic_groupuserrel (fgroupid, fbitmapindex) values (101, 1), (101, 2), (101, 3), (101, 4), (101, 5), (101, 6), (102, 1)");
        LicenseSnapshotEngine.backUp();
        run("open lic_userlicensegroup");
        assertEquals(List.of(5, 1, 0), column("groupinfolist", "group_used"));
    }

    @Test
    void legalPersonLimitsTotalsAndUsers() {
        data();
        legalPersons();
        String out = run("open lic_userlicensegroup");
        assertTrue(out.contains("message: 存在各法人公司许可分配总和>购买许可数的情况"));
        assertTrue(out.contains("field: legalperson items = [0=全部, 202=乙公司, 201=甲公司]"));
        assertEquals("0", host.fieldValue("legalperson"));

        out = run("set legalperson 201");
        assertEquals(List.of("协同"), column("groupinfolist", "group_name"));
        assertEquals(List.of(4), column("groupinfolist", "group_total"));
        assertEquals(List.of(1001L), column("billlistap", "id"));
        assertTrue(out.contains("caption = 异常（1）"));

        run("set legalperson 202");
        assertEquals(List.of(3), column("groupinfolist", "group_total"));
        assertEquals(List.of(0), column("groupinfolist", "group_used"));
        assertTrue(host.listRows("billlistap").isEmpty());
    }

    @Test
    void tabsLeftRowsAndSearchLimitTheRightList() {
        data();
        run("open lic_userlicensegroup");
        run("tab tabap warn");
        assertEquals(List.of(1002L, 1004L), column("billlistap", "id"));
        run("rowclick groupinfolist 102");
        assertTrue(host.listRows("billlistap").isEmpty());
        run("tab tabap used_unused\nrowclick groupinfolist 102");
        assertEquals(List.of(1003L), column("billlistap", "id"));
        // a search clears the left selection
        run("search filtercontainerap user.name 张");
        assertEquals(List.of(1001L), column("billlistap", "id"));
    }

    @Test
    void mainOrgFilterLooksAtDepartmentsOfMainPosts() {
        data();
        legalPersons();
        sql("delete from t_bas_sysparam",
            "insert into t_sec_userposition (fentryid, fid, fdptid, fispartjob) values (1, 2, 301, '0'), (2, 3, 301, '1'), (3, 4, 301, '1')");
        run("open lic_userlicensegroup");
        run("filter billlistap mainorg = 研发部");
        assertEquals(List.of(1001L), column("billlistap", "id"));
        run("filter billlistap clear\nfilter billlistap mainorg != 研发部");
        assertTrue(host.listRows("billlistap").isEmpty());
        run("filter billlistap clear\nfilter billlistap mainorg like %研发%");
        assertEquals(List.of(1001L), column("billlistap", "id"));
        run("tab tabap warn");
        assertTrue(host.listRows("billlistap").isEmpty());
    }
}
