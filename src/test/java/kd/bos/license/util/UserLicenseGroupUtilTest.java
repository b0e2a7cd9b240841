/*
 * Calls the static methods of UserLicenseGroupUtil directly against seeded licence tables. Each
 * test then reads the seat counts, tree-node texts or check results back. licence() seeds three
 * groups with different types and end dates. counts() reads one group's stored assigned and
 * remaining seats. nodes() and texts() build tree nodes and flatten their labels and colours for
 * comparison.
 */
package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.license.HostTestBase;

/** The utility is reached from a short caller, so the tests call it directly. */
class UserLicenseGroupUtilTest extends HostTestBase {

    /** 201 type 1, in effect, 3 of 10; 202 type 1, ended yesterday, 5 of 5; 203 type 2, ends today at 00:00, 0 of 4. */
    private static void licence() {
        LocalDate d = LocalDate.now();
        sql("insert into t_lic_group (fid, fnumber, ftype) values (201, 'g201', '1'), (202, 'g202', '1'), (203, 'g203', '2')",
            "insert into t_lic_license (fid, fname) values (1, 'lic')",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) values "
            + "(11, 1, 201, 10, 3, 7, '" + d.minusDays(30) + "', '" + d.plusDays(30) + "'), "
            + "(12, 1, 202, 5, 5, 0, '" + d.minusDays(30) + "', '" + d.minusDays(1) + "'), "
            + "(13, 1, 203, 4, 0, 4, '" + d.minusDays(30) + "', '" + d + "')");
    }

    private static String counts(long groupId) {
        // Yields "assigned/remain" from the first detail row of the group, or null when the group
        // has none.
        return DB.query(DBRoute.base, "select fassignedcount, fremaincount from t_lic_licensedetail where fgroupid = ?",
                new Object[] {groupId}, rs -> rs.next() ? rs.getInt(1) + "/" + rs.getInt(2) : null);
    }

    private static List<TreeNode> nodes() {
        // Node 201 already carries "(1/2)", so the tests can show that the count is replaced
        // rather than appended.
        return List.of(new TreeNode("0", "201", "注册用户(1/2)"), new TreeNode("0", "202", "过期用户"), new TreeNode("0", "203", "其他"));
    }

    private static String texts(List<TreeNode> nodes) {
        StringBuilder sb = new StringBuilder();
        // A node without a colour prints "null".
        nodes.forEach(n -> sb.append(n.getText()).append(' ').append(n.getColor()).append(';'));
        return sb.toString();
    }

    @Test
    void publicCallsOnALicence() {
        licence();
        // Assigning 2 seats takes group 201 from 3 assigned / 7 remaining to 5 / 5 (10 - 5).
        UserLicenseGroupUtil.updateLicenseDetail(201L, 2);
        assertEquals("5/5", counts(201));
        assertTrue(UserLicenseGroupUtil.checkLicenseNumber(Map.of("groupId", "201")));
        assertTrue(UserLicenseGroupUtil.checkLicenseNumber(Map.of("number", "g201")));
        // the earlier "(1/2)" is replaced; 203 ends today at 00:00 and stays in effect to the end of the day
        assertEquals("注册用户(5/10) null;过期用户(5/5) #cccccc;其他(0/4) null;", texts(UserLicenseGroupUtil.getLicenseNum(nodes())));
        // The total is 10 and the remaining count 5, read after the update above. There is no
        // sysparam row, so legal-person assignment is off.
        assertEquals(10, UserLicenseGroupUtil.getTotalNumberNoUpdateCache(201L));
        assertEquals(5, UserLicenseGroupUtil.getRemainNumber(201L));
        assertFalse(UserLicenseGroupUtil.isEnableLegalPersonAssign());
        assertTrue(UserLicenseGroupUtil.checkLegalPersonAssignData());
    }

    @Test
    void aGroupInTwoLicencesSumsItsSeatsAndAssignments() {
        LocalDate d = LocalDate.now();
        sql("insert into t_lic_group (fid, fnumber, ftype) values (83, 'g83', '1')",
            "insert into t_lic_license (fid, fname) values (1, 'a'), (2, 'b')",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) values "
            + "(11, 1, 83, 6, 1, 5, '" + d.minusDays(30) + "', '" + d.plusDays(30) + "'), (21, 2, 83, 4, 0, 4, '" + d.minusDays(30) + "', '" + d.plusDays(30) + "')",
            "insert into t_lic_legalassign (fid, forgid, fgroupid, fassignednum) values (1, 100, 83, 7)");
        // Group 83 appears in licences 1 and 2, so its seats are 6 + 4 = 10 and its assigned count
        // 1 + 0 = 1. The node keeps its own text as the name.
        assertEquals("运维用户(1/10)", UserLicenseGroupUtil.getLicenseNum(new TreeNode("0", "83", "运维用户")).getText());
        // The legal-person assignment of 7 stays within the summed total of 10.
        assertTrue(UserLicenseGroupUtil.checkLegalPersonAssignData());
    }

    @Test
    void countGuardDropsAnUpdateBelowZeroAndReleaseGivesSeatsBack() {
        licence();
        // Releasing 4 would take the assigned count from 3 to -1, so the update is dropped and the
        // counts stay 3/7. Releasing 3 then gives 0/10.
        UserLicenseGroupUtil.updateLicenseDetail(201L, -4);
        assertEquals("3/7", counts(201));
        UserLicenseGroupUtil.updateLicenseDetail(201L, -3);
        assertEquals("0/10", counts(201));
        // an expired group has no total in effect: its remaining count follows that
        UserLicenseGroupUtil.updateLicenseDetail(202L, -1);
        // Group 202 ended yesterday: assigned goes 5 to 4, and remaining is 0 - 4 = -4.
        assertEquals("4/-4", counts(202));
    }

    @Test
    void seatCheckByGroupIdOrByNumberOfARegisteredUserGroup() {
        licence();
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of("groupId", "202")));
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of("number", "g202")));
        // by number only groups of type 1 are found
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of("number", "g203")));
        assertTrue(UserLicenseGroupUtil.checkLicenseNumber(Map.of("groupId", "203")));
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of("number", "none")));
        // An unknown number and an empty map both fail the check.
        assertFalse(UserLicenseGroupUtil.checkLicenseNumber(Map.of()));
    }

    @Test
    void treeCountsComeFromTheUserIndexesInHighAvailabilityMode() {
        licence();
        System.setProperty("license.highavailability", "true");
        // Users 1 and 2 are indexed to 201, and user 1 also to 203.
        sql("insert into t_lic_userbitmapindex (fid, fbitmapindex) values (1, 1), (2, 2)",
            "insert into t_lic_groupuserrel (fgroupid, fbitmapindex) values (201, 1), (201, 2), (203, 1)");
        List<TreeNode> nodes = UserLicenseGroupUtil.getLicenseNum(nodes());
        // only type-1 groups are recounted; 202 has no index and keeps its stored count
        assertEquals("注册用户(2/10) null;过期用户(5/5) #cccccc;其他(0/4) null;", texts(nodes));
        // amount control ignoring time (group 187): synced users of this account count, for any group;
        // groups without such users keep their stored count
        sql("insert into t_lic_group (fid, fnumber, ftype) values (187, 'ctrl', '3')",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fbegindate, fenddate) select 14, 1, 187, 1, fbegindate, fenddate from t_lic_licensedetail where fentryid = 11",
            "insert into t_lic_userlicensegroup (fid, fuserid, fgroupid, fsyncstatus) values (1, 1, 203, '1'), (2, 2, 203, '1'), (3, 3, 203, '2')");
        // The nodes were already updated above; their counts are replaced again. Group 203 now
        // counts its 2 synced users. Group 201 has no such rows and falls back to its stored 3
        // rather than the earlier index count of 2.
        assertEquals("注册用户(3/10) null;过期用户(5/5) #cccccc;其他(2/4) null;", texts(UserLicenseGroupUtil.getLicenseNum(nodes)));
        assertNull(nodes.get(0).getColor());
    }

    @Test
    void legalPersonAssignmentParameterAndSums() {
        licence();
        sql("insert into t_bas_sysparam (fappid, forgid, fkey, fvalue) values ('83bfebc8000037ac', 100000, 'legal_person_assign', 'true')",
            "insert into t_lic_legalassign (fid, forgid, fgroupid, fassignednum) values (1, 100, 201, 6), (2, 101, 201, 4), (3, 100, 999, 50)");
        assertTrue(UserLicenseGroupUtil.isEnableLegalPersonAssign());
        assertTrue(UserLicenseGroupUtil.checkLegalPersonAssignData());
        // One more seat for org 102 brings group 201 to 11 of 10, so the check fails even with the
        // parameter turned off.
        sql("update t_bas_sysparam set fvalue = 'false'", "insert into t_lic_legalassign (fid, forgid, fgroupid, fassignednum) values (4, 102, 201, 1)");
        assertFalse(UserLicenseGroupUtil.isEnableLegalPersonAssign());
        assertFalse(UserLicenseGroupUtil.checkLegalPersonAssignData());
    }
}
