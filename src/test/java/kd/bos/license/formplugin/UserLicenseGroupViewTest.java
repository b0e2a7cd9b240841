/*
 * Drives the lic_userlicensegroup page through the host's text commands and checks what it shows
 * against seeded licence tables. The page has a left group list (groupinfolist), a right user list
 * (billlistap), tabs and several buttons. data() seeds groups, licence details and user-group
 * rows, and legalPersons() adds legal-person rows on top of them. run, has and col read the host's
 * output and list contents back. Within a test the commands run in sequence, and each acts on the
 * page state the previous ones left, so their order matters.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.license.HostTestBase;
import kd.bos.license.engine.LicenseSnapshotEngine;

/** User licence page, viewing: lists, tabs, legal persons and filters. */
class UserLicenseGroupViewTest extends HostTestBase {

    /** Groups 101 in effect (5), 102 not yet (3), 103 expired (2), feature 104 and unlimited 105; users 2..4. */
    static void data() {
        // Admin 1 gets fistop '1', which the second test sets to '0' to change the page. Per the
        // assertions below, rows with fsyncstatus '1' or '2' (1001, 1003) fall in the used tab and
        // rows with '3' or '4' (1002, 1004) in the warn tab.
        sql("insert into t_perm_admin (fuserid, flevel, fistop, fallusers) values (1, '10', '1', '1')",
            "insert into T_OPEN_3RDAPPS (fid) values (1773307281585239040)",
            "insert into t_sec_user (fid, fname, fphone) values (1, '管理员', '1'), (2, '张三', '2'), (3, '李四', '3'), (4, '王五', '')",
            "insert into t_lic_group (fid, ftype) values (101, '1'), (102, '1'), (103, '1'), (104, '2'), (105, '1')",
            "insert into t_lic_group_l (fid, flocaleid, fname) values (101, 'zh_CN', '协同'), (102, 'zh_CN', '财务'), "
                + "(103, 'zh_CN', '人力'), (104, 'zh_CN', '特性'), (105, 'zh_CN', '不限')",
            "insert into t_lic_license (fid, fname) values (1, 'lic')",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) values "
                + "(11, 1, 101, 5, 1, 4, current_date - 10, current_date + 100), "
                + "(12, 1, 102, 3, 0, 3, current_date + 10, current_date + 100), "
                + "(13, 1, 103, 2, 0, 2, current_date - 100, current_date - 10), "
                + "(14, 1, 104, 9, 0, 9, current_date - 10, current_date + 100), "
                + "(15, 1, 105, 999999, 0, 0, current_date - 10, current_date + 100)",
            "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, forgid, fsyncstatus, fstatus, flicensesource) values "
                + "(1001, 2, 101, 201, '1', '1', '2'), (1002, 3, 101, 201, '3', '0', '2'), (1003, 4, 102, 0, '2', '0', '2'), "
                + "(1004, 4, 101, 0, '4', '0', '2')");
    }

    static void legalPersons() {
        // The tests call this after data(): every legal-person assignment here refers to group 101
        // seeded there. Admin 1 administers orgs 201 and 202 only, so 203 never appears in the
        // legal-person choices. Org 301 is not a legal entity.
        sql("insert into t_bas_sysparam (fappid, forgid, fkey, fvalue) values ('83bfebc8000037ac', 100000, 'legal_person_assign', 'true')",
            "insert into t_org_org (fid, fname, fislegalentity) values (201, '甲', '1'), (202, '乙', '1'), (203, '丙', '1'), (301, '研发部', '0')",
            "insert into t_perm_adminorg (fuserid, forgid) values (1, 201), (1, 202)",
            "insert into t_lic_legalassign (fid, forgid, fgroupid, fassignednum, fusednum) values (1, 201, 101, 4, 1), (2, 202, 101, 3, 0)");
    }

    /**
     * Joins the host's output lines with "\n" so that has() can match text spanning several lines.
     * One command string may hold several commands separated by "\n", as later tests pass.
     */
    private String run(String commands) {
        return String.join("\n", host.exec(commands));
    }

    private void has(String out, String... texts) {
        for (String text : texts) {
            // Passing the whole output as the message prints the page state when a text is
            // missing.
            assertTrue(out.contains(text), out);
        }
    }

    /** Values of a list column joined by ",". */
    String col(String list, String key) {
        // String.valueOf turns a null cell into "null". An empty list yields "", which the tests
        // use to assert that no rows are left.
        return host.listRows(list).stream().map(r -> String.valueOf(r.get(key))).collect(Collectors.joining(","));
    }

    @Test
    void openShowsGroupsOfTheLicenceAndUsedUsers() {
        data();
        String out = run("open lic_userlicensegroup");
        has(out, "btnreguser, syncstatus shown", "updatelicense, licsnapshot, status hidden", "exportuserlicense shown");
        // in effect, then not yet, then expired; feature and unlimited groups left out
        assertEquals("协同,财务（未生效）,人力（已过期）", col("groupinfolist", "group_name"));
        // Totals are the ftotalcount values of 101, 102 and 103. Feature group 104 (type '2') and
        // group 105 with 999999 seats do not reach the list.
        assertEquals("5,3,2", col("groupinfolist", "group_total"));
        // Group 101 counts 1 from row 1001. Its warn value of 2 matches rows 1002 and 1004, the
        // two warn-status rows in that group.
        assertEquals("1,0,0", col("groupinfolist", "group_used"));
        assertEquals("2,0,0", col("groupinfolist", "group_warn"));
        has(out, "groupinfolist [row 1 group_name grey", "row 2 group_warn grey]");
        // used tab: statuses 1 and 2
        assertEquals("1001,1003", col("billlistap", "id"));
        assertEquals("协同,财务", col("billlistap", "group.name"));
        has(out, "已使用（1）", "异常（2）");
    }

    @Test
    void openFollowsTheDeploymentAndNamesAccountsNotUpgraded() {
        data();
        // Two accounts with a separate database URL for acc2, high availability, en_US language
        // and a non-top admin. Together these give the error about acc2, the shown update buttons,
        // the hidden export and the shorter column set asserted below.
        System.setProperty("kd.accounts", "acc1,acc2");
        System.setProperty("kd.account.acc2.db.url", "jdbc:h2:mem:acc2");
        System.setProperty("license.highavailability", "true");
        System.setProperty("kd.lang", "en_US");
        sql("update t_perm_admin set fistop = '0'");
        String out = run("open lic_userlicensegroup");
        has(out, "error: 数据中心acc2未升级，", "updatelicense, licsnapshot, status shown", "exportuserlicense hidden");
        has(run("show"), "list billlistap: columns [user.name, group.name, status]");
        // names without an en_US row come from the plug-in's group map (zh_CN)
        assertEquals("协同,财务", col("billlistap", "group.name"));
    }

    @Test
    void usedCountIsTheLiveAllocationCappedAtTheTotal() {
        data();
        // Group 101 gets six bitmap indexes against 5 seats and 102 gets one, while 103 gets none.
        // The expected used counts are 5 (capped at the total), 1 and 0.
        sql("insert into t_lic_groupuserrel (fgroupid, fbitmapindex) values (101, 1), (101, 2), (101, 3), (101, 4), (101, 5), (101, 6), (102, 1)");
        // Takes a snapshot of the seeded licence before the page loads its counts.
        LicenseSnapshotEngine.backUp();
        run("open lic_userlicensegroup");
        assertEquals("5,1,0", col("groupinfolist", "group_used"));
    }

    @Test
    void legalPersonLimitsTotalsAndUsers() {
        data();
        legalPersons();
        String out = run("open lic_userlicensegroup");
        // Group 101 is assigned 4 + 3 = 7 seats across legal persons but holds 5, which triggers
        // the message. The choices list 202 before 201, and the selection starts at 0.
        has(out, "message: 存在各法人公司许可分配总和>购买许可数", "field: legalperson items = [0=全部, 202=乙, 201=甲]", "field: legalperson = 0");

        out = run("set legalperson 201");
        assertEquals("协同", col("groupinfolist", "group_name"));
        // Only group 101 has an assignment for org 201, so the list shows one row with
        // fassignednum 4 as its total. Row 1002 is also in org 201 but counts under the warn
        // caption.
        assertEquals("4", col("groupinfolist", "group_total"));
        assertEquals("1001", col("billlistap", "id"));
        has(out, "caption = 异常（1）");

        run("set legalperson 202");
        assertEquals("3", col("groupinfolist", "group_total"));
        // Org 202's assignment has fusednum 0, and no user row carries forgid 202.
        assertEquals("0", col("groupinfolist", "group_used"));
        assertEquals("", col("billlistap", "id"));
    }

    @Test
    void tabsLeftRowsSearchAndMainOrgLimitTheRightList() {
        data();
        run("open lic_userlicensegroup");
        run("tab tabap warn");
        assertEquals("1002,1004", col("billlistap", "id"));
        // Group 102 has no warn-status rows, so selecting it empties the warn list.
        run("rowclick groupinfolist 102");
        assertEquals("", col("billlistap", "id"));
        run("tab tabap used_unused\nrowclick groupinfolist 102");
        assertEquals("1003", col("billlistap", "id"));
        // a search clears the left selection
        run("search filtercontainerap user.name 张");
        assertEquals("1001", col("billlistap", "id"));
        // main org: department of posts that are not part-time
        sql("insert into t_org_org (fid, fname) values (301, '研发部')",
            "insert into t_sec_userposition (fentryid, fid, fdptid, fispartjob) values (1, 2, 301, '0'), (2, 3, 301, '1'), (3, 4, 301, '1')");
        // The empty search first removes the name search. Only user 2 holds a post with fispartjob
        // '0', so only 1001 has 研发部 as main org.
        run("search filtercontainerap user.name \nfilter billlistap mainorg = 研发部");
        assertEquals("1001", col("billlistap", "id"));
        // Users 3 and 4 have only part-time posts and so no main org at all. "!=" does not match
        // them, which leaves the used tab empty.
        run("filter billlistap clear\nfilter billlistap mainorg != 研发部");
        assertEquals("", col("billlistap", "id"));
        // The main-org filter stays in force after the tab switch: warn rows 1002 and 1004 belong
        // to users 3 and 4.
        run("tab tabap warn");
        assertEquals("", col("billlistap", "id"));
    }
}
