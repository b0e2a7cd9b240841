/*
 * Checks the left group list of lic_userlicensegroup when users allocated to a group outnumber its
 * seats under high availability. The tests also check what the page then does to the stored
 * licence. overAllocated() seeds group 201 with 2 seats and three bitmap-indexed users. snapshot()
 * builds the JSON of a licence snapshot whose fname tells which snapshot was restored. Each test
 * reads back both the list row and the licence tables after opening the page.
 */
package kd.bos.license.formplugin.dataprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.license.HostTestBase;

/** The left group list of lic_userlicensegroup when the live allocation passes a group's total. */
class LicenseGroupConsumeProviderTest extends HostTestBase {

    /** Group 201 (type 1) holds 2 seats; three users are allocated to it (bitmap indexes). */
    private static void overAllocated() {
        // With high availability on, the allocated count comes from the bitmap-index rows in
        // t_lic_groupuserrel.
        System.setProperty("license.highavailability", "true");
        // Dates are relative to today, so detail 11 is in effect whenever the test runs.
        LocalDate d = LocalDate.now();
        sql("insert into T_OPEN_3RDAPPS (fid) values (1773307281585239040)",
            "insert into t_lic_group (fid, fnumber, ftype) values (201, 'g201', '1')",
            "insert into t_lic_group_l (fid, flocaleid, fname) values (201, 'zh_CN', '注册用户')",
            "insert into t_lic_license (fid, fname) values (1, 'current')",
            "insert into t_lic_licensedetail (fentryid, fid, fgroupid, ftotalcount, fassignedcount, fremaincount, fbegindate, fenddate) "
            + "values (11, 1, 201, 2, 2, 0, '" + d.minusDays(10) + "', '" + d.plusDays(300) + "')",
            "insert into t_lic_userbitmapindex (fid, fbitmapindex) values (1, 1), (2, 2), (3, 3)",
            "insert into t_lic_groupuserrel (fgroupid, fbitmapindex) values (201, 1), (201, 2), (201, 3)");
    }

    /**
     * Returns the JSON already wrapped in single quotes, ready to drop into an insert. Only the
     * licence name and detail total vary between snapshots.
     */
    private static String snapshot(String name, int total) {
        return "'{\"t_lic_license\":[{\"fid\":1,\"fname\":\"" + name + "\"}],\"t_lic_licensedetail\":[{\"fentryid\":11,\"fid\":1,"
                + "\"fgroupid\":201,\"ftotalcount\":" + total + ",\"fbegindate\":" + System.currentTimeMillis() + "}]}'";
    }

    @Test
    void overAllocationIsCappedAndTheHighestSnapshotIsRestored() {
        overAllocated();
        // Three snapshots with types '0', '10' and '2'. The restored one is 'latest' (type '10'),
        // giving total 8, assigned 2 and remaining 8 - 2 = 6.
        sql("insert into T_LIC_Snapshot (fid, fsnapshottype, fdata) values (1, '0', " + snapshot("backup", 3) + "), "
            + "(2, '10', " + snapshot("latest", 8) + "), (3, '2', " + snapshot("older", 5) + ")");
        List<String> out = host.exec("open lic_userlicensegroup");
        // Used shows 2, not the three allocated users, because it is capped at the total of 2.
        assertTrue(out.contains("  groupinfolist row 0: 201 | group_name=注册用户 | group_total=2 | group_used=2 | group_warn=0"), out.toString());
        assertEquals(List.of("sql: fname=latest, ftotalcount=8, fassignedcount=2, fremaincount=6", "sql: 1 rows"),
                host.exec("sql select fname, ftotalcount, fassignedcount, fremaincount from t_lic_license l "
                        + "join t_lic_licensedetail d on d.fid = l.fid"));
    }

    @Test
    void withoutSnapshotTheRefusedDownloadEndsInUpdateError() {
        overAllocated();
        List<String> out = host.exec("open lic_userlicensegroup");
        assertTrue(out.contains("exception: kd.bos.exception.KDBizException: 更新许可异常"), out.toString());
        // With no snapshot to fall back on, the licence keeps its name and its 2 seats.
        assertEquals(List.of("sql: fname=current, ftotalcount=2", "sql: 1 rows"),
                host.exec("sql select fname, ftotalcount from t_lic_license l join t_lic_licensedetail d on d.fid = l.fid"));
    }

    @Test
    void allocationWithinTheTotalRestoresNothing() {
        overAllocated();
        // Removing index 3 leaves two allocated users, within the 2 seats. The licence keeps its
        // name although a snapshot exists.
        sql("delete from t_lic_groupuserrel where fbitmapindex = 3",
            "insert into T_LIC_Snapshot (fid, fsnapshottype, fdata) values (1, '0', " + snapshot("backup", 3) + ")");
        List<String> out = host.exec("open lic_userlicensegroup");
        assertTrue(out.contains("  groupinfolist row 0: 201 | group_name=注册用户 | group_total=2 | group_used=2 | group_warn=0"), out.toString());
        assertEquals(List.of("sql: fname=current", "sql: 1 rows"), host.exec("sql select fname from t_lic_license"));
    }
}
