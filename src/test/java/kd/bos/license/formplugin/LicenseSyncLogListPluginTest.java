/*
 * Seeds sync log rows with real user 1, the ids 0, -1 and -10000, the unknown id 777 and one
 * syncChange entry, then checks the lic_licensesynclog list through the console host. The list
 * must hide syncChange, showing 5 of 6 rows, and must name operators from users or from fixed
 * labels for special ids. The operatedate link opens one detail tab per task id and brings it
 * forward on a repeat click. The clean toolbar item opens a modal.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.license.HostTestBase;

class LicenseSyncLogListPluginTest extends HostTestBase {

    /**
     * Log 15 is the only syncChange row. Ids 0 and -1 both expect the api label, and -10000
     * expects the cache rebuild label.
     */
    private static void logs() {
        sql("insert into t_sec_user (fid, fnumber, fname) values (1, 'admin', '管理员')",
            "insert into t_lic_licsynclog (fid, fuserid, foptime, foperation, fsuccess, fdescription) values "
            + "(11, 1, '2026-07-01 10:00:00', 'syncUser', '1', 'a'), (12, 0, '2026-07-02 10:00:00', 'syncUser', '1', 'b'), "
            + "(13, -1, '2026-07-03 10:00:00', 'syncUser', '0', 'c'), (14, -10000, '2026-07-04 10:00:00', 'downloadLicense', '0', 'd'), "
            + "(15, 1, '2026-07-05 10:00:00', 'syncChange', '1', 'e'), (16, 777, '2026-07-06 10:00:00', 'syncUser', '1', 'f')");
    }

    @Test
    void listHidesSyncChangeAndNamesSystemOperators() {
        logs();
        List<String> out = host.exec("open lic_licensesynclog");
        assertTrue(out.contains("list rows: billlistap 5 of 5"), out.toString());
        String rows = String.join("\n", out);
        assertTrue(rows.contains("row 0: 11 | operator.name=管理员 |"));
        assertTrue(rows.contains("row 1: 12 | operator.name=api接口触发 |"));
        assertTrue(rows.contains("row 2: 13 | operator.name=api接口触发 |"));
        assertTrue(rows.contains("row 3: 14 | operator.name=重建缓存触发 |"));
        // an id that is no user and no known trigger shows a blank name
        assertTrue(rows.contains("row 4: 16 | operator.name= |"));
    }

    @Test
    void linkOpensTheTaskDetailTabOnceAndBringsItForwardOnTheSecondClick() {
        logs();
        host.exec("open lic_licensesynclog");
        assertEquals(List.of("form opened: lic_licensesyncdetaillist page=page1_lic_licensesyncdetaillist_14 show=MainNewTabPage"
                + " params={taskid=14, operator=重建缓存触发, opdate=2026-07-04 10:00:00} (placeholder)"),
                host.exec("link billlistap 14 operatedate"));
        // The log list is reactivated so that the next link is clicked on it rather than on the
        // detail tab.
        host.exec("activate lic_licensesynclog");
        assertEquals(List.of("form activated: lic_licensesyncdetaillist page=page1_lic_licensesyncdetaillist_14"),
                host.exec("link billlistap 14 operatedate"));
        // Two views are open: the log list and the single detail tab for task 14.
        assertEquals(2, host.views().size());
        host.exec("activate lic_licensesynclog");
        // another task gets its own tab; the operator name comes from the user
        assertTrue(host.exec("link billlistap 11 operatedate").get(0)
                .contains("page=page1_lic_licensesyncdetaillist_11 show=MainNewTabPage params={taskid=11, operator=管理员,"));
        assertEquals(3, host.views().size());
    }

    @Test
    void logAutoCleanOpensTheCleanSettingModal() {
        // No log data is needed, since only the toolbar action is checked.
        host.exec("open lic_licensesynclog");
        assertEquals(List.of("form opened: lic_licsynclogclean page=page2 show=Modal caption=日志清理配置 (placeholder)"),
                host.exec("item logautoclean toolbarap"));
    }
}
