/*
 * Drives assigning, reassigning and deleting users on the user licence page through the test host.
 * It builds on UserLicenseGroupViewTest's seed data, plus granted permission items and a user 5.
 * Each step checks the printed tips, errors, confirms and success lines, then reads the database
 * for assignment rows, seat counts, the assign log and t_lic_usergroupdif, which holds changes for
 * the next sync. data(true) adds a type '2' group 186 to licence 1; there, and with high
 * availability set, seats are taken and given back at once.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.HostTestBase;

/** User licence page: assign, reassign and delete users (data of UserLicenseGroupViewTest). */
class UserLicenseGroupAssignTest extends HostTestBase {
    /**
     * ADD clicks the add button; callers put a group selection before it, as G101 does for group
     * 101.
     */
    private static final String ADD = "\nitem btnaddnew toolbarap";
    private static final String G101 = "select groupinfolist 101" + ADD;

    private static void data(boolean amountControl) {
        UserLicenseGroupViewTest.data();
        // The insert-select grants user 1 every item in t_perm_permitem on lic_userlicensegroup.
        sql("insert into t_perm_permitem (fid, fname) values ('3FI4Z1YAOUCB', '分配'), ('3FI508KD4J99', '删除')",
            "insert into t_perm_userperm (fuserid, fentitynum, fpermitemid) select 1, 'lic_userlicensegroup', fid from t_perm_permitem",
            "insert into t_sec_user (fid, fname, fphone) values (5, '赵六', '5')");
        // Group 186 gets one seat in licence 1, starting today.
        if (amountControl) {
            sql("insert into t_lic_group (fid, ftype) values (186, '2')",
                "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fbegindate) values (16, 1, 186, 1, current_date)");
        }
    }

    /**
     * Returns the joined output so callers can check it further, e.g. that no form opened.
     */
    private String has(String commands, String... texts) {
        String out = String.join("\n", host.exec(commands));
        for (String text : texts) {
            assertTrue(out.contains(text), out);
        }
        return out;
    }

    private static String q(String sql) {
        // Rows are joined by ';' and columns by ','. A query with no rows gives "", and a SQL null
        // shows as the text null.
        return DB.query(DBRoute.base, sql, rs -> {
            StringJoiner rows = new StringJoiner(";");
            while (rs.next()) {
                StringJoiner row = new StringJoiner(",");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows.toString();
        });
    }

    @Test
    void assignAddsThePickedUsers() {
        data(false);
        host.exec("open lic_userlicensegroup\nselect groupinfolist 102");
        // Group 102 is not yet in effect, so add asks for confirmation before the picker opens.
        has(ADD, "confirm: 财务（未生效）开始日期为");
        // The picker lets several users be chosen, but leaves out user 1 and any user not enabled
        // or forbidden.
        has("answer yes", "bos_user multi filter=[id != 1, (enable = '1' AND isforbidden = '0')]");
        // one of the 3 seats waits for user 4: three users are too many
        has("return 2 3 5", "tip: 已经超过财务的");
        // Each refused pick is logged: three log rows carry the over-limit text.
        assertEquals("3,已经超过财务的最大许可数量。", q("select count(1), max(fdescription) from t_lic_assignlog"));
        // After the refusal, the group must be selected and add confirmed again.
        has("select groupinfolist 102\nitem btnaddnew toolbarap\nanswer yes\nreturn 2 3", "success: 保存成功。");
        // Plain assignment leaves rows unsynced (fsyncstatus 2) with licence source 2, and records
        // the users in the change table.
        assertEquals("2,2,2;3,2,2", q("select fuserid, fsyncstatus, flicensesource from t_lic_userlicensegroup where fgroupid = 102 and fuserid < 4 order by fuserid"));
        assertEquals("2;3", q("select fuserid from t_lic_usergroupdif order by fuserid"));
        assertEquals("2,0;3,0", q("select fassignuserid, foperate from t_lic_assignlog where fstatus = '1' order by fassignuserid"));
        // free seats = total 3 - unsynced 3 - used 0
        has("select groupinfolist 102" + ADD, "tip: 已经超过财务（未生效）的");
    }

    /**
     * Setup removes every prerequisite. Each later step restores one, so the next check in line
     * shows: permission item, admin, the T_OPEN_3RDAPPS row, group selection, then seats.
     */
    @Test
    void assignChecksRunInOrderBeforeThePicker() {
        data(false);
        sql("delete from t_perm_userperm", "update t_perm_admin set fuserid = 9", "delete from T_OPEN_3RDAPPS",
            "update t_lic_licensedetail set ftotalcount = 2 where fgroupid = 101",
            "update t_lic_userlicensegroup set fsyncstatus = '2' where fid = 1004");
        host.exec("open lic_userlicensegroup");
        has(ADD, "error: 无\"许可分配用户\"的\"分配\"权限");
        sql("insert into t_perm_userperm (fuserid, fentitynum, fpermitemid) select 1, 'lic_userlicensegroup', fid from t_perm_permitem");
        has(ADD, "error: 非管理员，无分配");
        sql("update t_perm_admin set fuserid = 1");
        has(ADD, "error: 数据中心acc1未升级");
        sql("insert into T_OPEN_3RDAPPS (fid) values (1773307281585239040)");
        has(ADD, "tip: 请选择许可分组。");
        // free seats = total 2 - unsynced 1 - used 1
        has(G101, "tip: 已经超过协同的");
    }

    @Test
    void legalPersonMustBeChosenGovernedAndHaveSeatsLeft() {
        data(false);
        // Legal person 201 is made full and 202 gets one assigned seat; 203 is not governed by
        // this admin.
        UserLicenseGroupViewTest.legalPersons();
        sql("update t_lic_legalassign set fusednum = 4 where forgid = 201", "update t_lic_legalassign set fassignednum = 1 where forgid = 202");
        host.exec("open lic_userlicensegroup");
        has(G101, "tip: 请选择法人公司。");
        has("set legalperson 203\n" + G101, "tip: 该管理员无当前“法人公司”");
        has("set legalperson 201\n" + G101, "tip: 已经超过协同的");
        // 202 has one seat left: two users are too many
        has("set legalperson 202\nselect groupinfolist 101\nitem btnaddnew toolbarap\nreturn 3 4", "tip: 已经超过协同的");
        // Legal person 202 stays chosen from the previous command. User 4 alone fits its one seat,
        // and 202 is stored on the row.
        has("select groupinfolist 101\nitem btnaddnew toolbarap\nreturn 4", "success: 保存成功。");
        assertEquals("202,2", q("select forgid, fsyncstatus from t_lic_userlicensegroup where fid = 1004"));
    }

    @Test
    void pickerLimitsAndStatusFollowGroupAndDeployment() {
        data(true);
        // Renumbering group 103 to 412 in both tables makes the picker show external users only.
        sql("insert into t_sec_user_u (fid) values (5)", "update t_lic_group set fid = 412 where fid = 103", "update t_lic_licensedetail set fgroupid = 412 where fgroupid = 103");
        host.exec("open lic_userlicensegroup");
        has("select groupinfolist 412" + ADD, "externalUserType=3, isOnlyShowExternalUser=true");
        host.exec("close");
        System.setProperty("license.highavailability", "true");
        System.setProperty("license.uniquefield", "phone");
        // High availability with phone as the unique field adds a non-blank phone filter to the
        // picker.
        has(G101, "((phone <> ' ' AND phone <> '') AND phone is not null)");
        has("return 5", "success: 保存成功。");
        // amount control / high availability: seat taken at once
        assertEquals("1,1", q("select fsyncstatus, fstatus from t_lic_userlicensegroup where fuserid = 5"));
        assertEquals("2,3", q("select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = 101"));
        // The user is marked active and registered, and nothing waits in the change table, because
        // the seat was taken at once.
        assertEquals("1,1,0", q("select fisactived, fisregisted, (select count(1) from t_lic_usergroupdif) from t_sec_user_u"));
        assertEquals("1", q("select r.fbitmapindex from t_lic_groupuserrel r join t_lic_userbitmapindex i on i.fbitmapindex = r.fbitmapindex where i.fid = 5"));
        // With no seats remaining, add stops with an error before any picker opens.
        sql("update t_lic_licensedetail set fremaincount = 0 where fgroupid = 101");
        String out = has(G101, "error: 站点数不足，无法再添加用户。");
        assertFalse(out.contains("form opened"));
    }

    @Test
    void reassignAssignsAbnormalRowsAgain() {
        data(false);
        host.exec("open lic_userlicensegroup\ntab tabap warn");
        // Reassigning an abnormal row that fits resets it to unsynced (2) with source 6, and
        // clears its sync log id.
        has("select billlistap 1002\nitem reassign tabap", "success: 本次共操作1条记录，其中成功1条，失败0条。成功的，需点击");
        assertEquals("2,6,0", q("select fsyncstatus, flicensesource, fsynclogid from t_lic_userlicensegroup where fid = 1002"));
        // now full: total 1, used 1
        sql("update t_lic_licensedetail set ftotalcount = 1 where fgroupid = 101", "update t_lic_userlicensegroup set fsynclogid = 7 where fid = 1004");
        // A reassign that does not fit reports through bos_operationresult. It sets the row to
        // status 4 with source 6, clears sync log id 7 and stamps fassigntime.
        has("select billlistap 1004\nitem reassign tabap", "form opened: bos_operationresult", "errorMsg=[王五：已经超过协同的");
        assertEquals("4,6,0,TRUE", q("select fsyncstatus, flicensesource, fsynclogid, fassigntime is not null from t_lic_userlicensegroup where fid = 1004"));
    }

    @Test
    void deleteChecksScopeThenRemovesRowsAndRecordsTheChangeForTheNextSync() {
        data(false);
        UserLicenseGroupViewTest.legalPersons();
        // An admin of level 5 without all users governs only org 301, where user 2 holds a
        // position. Users 6 to 11 each get a row, 1006 to 1011, in group 101.
        sql("update t_perm_admin set flevel = '5', fallusers = '0'", "insert into t_perm_adminorg (fuserid, forgid) values (1, 301)",
            "insert into t_sec_userposition (fentryid, fid, fdptid) values (1, 2, 301)",
            "insert into t_sec_user (fid, fname) select x, 'n' || x from system_range(6, 11)",
            "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) select 1000 + x, x, 101, '1' from system_range(6, 11)");
        host.exec("open lic_userlicensegroup");
        // users in the admin's scope: user 2 of the governed org 301
        has("select billlistap 1001 1003\nitem btndelete toolbarap", "tip: 无[王五]用户管理权，删除失败");
        // Six users are out of scope, but the tip names only the first five, n6 to n10, followed
        // by 等.
        has("select billlistap 1006 1007 1008 1009 1010 1011\nitem btndelete toolbarap", "tip: 无[n6,n7,n8,n9,n10]等用户");
        has("select billlistap 1001\nitem btndelete toolbarap", "confirm: 删除后用户将无法使用");
        // Deleting row 1001 frees legal person 201's seat, lowers fassignedcount and puts user 2
        // in the change table for the next sync.
        has("answer yes", "success: 删除成功。");
        assertEquals("1002;1003;1004", q("select fid from t_lic_userlicensegroup where fid < 1005 order by fid"));
        assertEquals("0", q("select fusednum from t_lic_legalassign where forgid = 201"));
        assertEquals("2", q("select fuserid from t_lic_usergroupdif"));
        assertEquals("1", q("select fassignedcount from t_lic_licensedetail where fgroupid = 101"));
        // no deployment type known: a failed entry says so, the delete goes ahead
        assertEquals("0,1,0;2,1,1", q("select fassignuserid, foperate, fstatus from t_lic_assignlog order by fassignuserid"));
    }

    @Test
    void deleteUnderAmountControlGivesBackSeatsOfSyncedRowsOnly() {
        data(true);
        System.setProperty("license.highavailability", "true");
        sql("insert into t_lic_userbitmapindex (fid, fbitmapindex) values (2, 1), (4, 2)",
            "insert into t_lic_groupuserrel (fgroupid, fbitmapindex) values (101, 1), (101, 2)");
        // Rows 1002 and 1004 from the abnormal tab are deleted; only user 4's bitmap link goes,
        // leaving index 1.
        host.exec("open lic_userlicensegroup\ntab tabap warn\nselect billlistap 1002 1004\nitem btndelete toolbarap\nanswer yes");
        assertEquals("1,4", q("select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = 101"));
        assertEquals("1", q("select fbitmapindex from t_lic_groupuserrel"));
        // Deleting the synced row 1001 gives its seat back at once (assigned 0, remaining 5) and
        // leaves nothing in the change table.
        host.exec("tab tabap used_unused\nselect billlistap 1001\nitem btndelete toolbarap\nanswer yes");
        assertEquals("0,5", q("select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = 101"));
        assertEquals("", q("select fuserid from t_lic_usergroupdif"));
    }
}
