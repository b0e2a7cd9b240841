/*
 * Drives the lic_license form through the console host over one seeded dataset: two licence cards,
 * five groups, SMS and workflow rows, modules and legal-person assignments. Each test reads the
 * host's output lines and keeps the list rows through rows(), so every row text begins with its
 * group id. Tests then change system properties, the admin level or table contents, and open,
 * click or refresh the form. They check card fields, row order and values, the visibility of
 * buttons and panels, search, row clicks, paging, the xlsx export and operation errors. kd.oem is
 * cleared after each test because the base class does not reset it.
 */
package kd.bos.license.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.license.HostTestBase;
import kd.bos.list.BillList;

class LicenseDetailListPluginTest extends HostTestBase {

    /**
     * The search commands take this field list, then a space, then the search text.
     */
    private static final String FIELDS = "lic_licensedetail.group.name,lic_licensedetail.group.number";

    @AfterEach
    void clearOem() {
        System.clearProperty("kd.oem");
    }

    /** Licence 100 (formal, unlimited) with groups 1, 16, 441, 252; ISV licence 200 (temporary) with UDD group 5. */
    private static void data() {
        // Admin level '10' for user 1 and the parameter legal_person_assign 'true' are set here;
        // later tests change the level to '20' and expect the admin-only parts hidden. Licence 100
        // has fprodid 0 and licence 200 has fprodid 7. Of three SMS rows two succeeded, and of
        // three processes two are enabled; these give the assigned count 2 expected for groups 16
        // and 441. Module 31 was valid from 400 to 300 days ago, and module 32 has no dates.
        sql("insert into t_perm_admin (fuserid, flevel) values (1, '10')",
            "insert into t_bas_sysparam values ('83bfebc8000037ac', 100000, 'legal_person_assign', 'true')",
            "insert into t_lic_isvprod (fid, fnumber, fproductid) values (7, 'isv1', 'P-ISV')",
            "insert into t_lic_isvprod_l (fid, flocaleid, fname) values (7, 'zh_CN', 'ISV产品')",
            "insert into t_lic_license (fid, fname, fproductno, fproductid, fprodid, ftype, factivedate, fexpdate, fproductversion)"
                + " values (100, '星空旗舰版', 'SN-1', 'P1', 0, '1', DATEADD(day, -10, CURRENT_DATE), '2099-12-31', '5.0')",
            "insert into t_lic_license (fid, fname, fproductno, fproductid, fprodid, ftype, factivedate, fexpdate, fproductversion)"
                + " values (200, '', 'SN-2', 'P-ISV', 7, '0', DATEADD(day, -5, CURRENT_DATE), DATEADD(day, 30, CURRENT_DATE), '1.0')",
            "insert into t_lic_groupversion values (1, 1, '5.0', 'zh_CN', '', '按版本描述')",
            "insert into t_message_sms (fid, fsuccess) values (1, '1'), (2, '1'), (3, '0')",
            "insert into t_wf_process (fid, fenable) values (1, '1'), (2, '1'), (3, '0')",
            "insert into t_lic_module values (31, 'M1', 'V2'), (32, 'M2', '')",
            "insert into t_lic_module_l (fid, flocaleid, fname) values (31, 'zh_CN', '总账'), (32, 'zh_CN', '报表')",
            "insert into t_lic_licensegroupapps values (1, 1001, 'a', '31', DATEADD(day, -400, CURRENT_DATE), DATEADD(day, -300, CURRENT_DATE))",
            "insert into t_lic_licensegroupapps values (2, 1001, 'a', '32', null, null)",
            "insert into t_org_org (fid, fnumber, fname) values (100001, 'O1', '法人一'), (100002, 'O2', '法人二')",
            "insert into t_lic_legalassign values (1, 100001, 1, 8, 3), (2, 100002, 1, 4, 1)");
        // Group 1 has total 10 and assigned 12, so group() stores remain 10 - 12 = -2. Its end
        // date of 2099-12-31 is shown as unlimited.
        group(1, "G01", "1", "", 0, "标准用户", 1001, 100, 10, 12, "'2099-12-31'");
        group(16, "SMS", "2", "短信条数", 0, "流量短信版", 1002, 100, 3, 0, "DATEADD(day, 100, CURRENT_DATE)");
        group(441, "WF", "2", "", 0, "流程服务云版", 1003, 100, 1, 0, "DATEADD(day, 100, CURRENT_DATE)");
        group(252, "DEV", "2", "", 0, "开发服务融合版", 1004, 100, 5, 0, "DATEADD(day, 100, CURRENT_DATE)");
        // The UDD group belongs to ISV product 7 and licence 200. Its stored total of 999999 is
        // shown as unlimited in the list.
        group(5, "UDD", "1", "", 7, "阿里用户", 2001, 200, 999999, 0, "DATEADD(day, 30, CURRENT_DATE)");
    }

    /**
     * Inserts a group, its zh_CN name and one licence detail that starts ten days ago, with remain
     * set to total minus assigned. end is raw SQL, so callers pass either a quoted literal or a
     * DATEADD expression. All values are concatenated into the SQL, so text arguments must not
     * contain quotes.
     */
    private static void group(long id, String number, String type, String des, long prod, String name, long entry,
            long licence, int total, int assigned, String end) {
        sql("insert into t_lic_group values (" + id + ", '" + number + "', '" + type + "', '" + des + "', " + prod + ")",
            "insert into t_lic_group_l (fid, flocaleid, fname) values (" + id + ", 'zh_CN', '" + name + "')",
            "insert into t_lic_licensedetail values (" + entry + ", " + licence + ", 0, " + id + ", " + total + ", "
                + assigned + ", " + (total - assigned) + ", DATEADD(day, -10, CURRENT_DATE), " + end + ")");
    }

    /**
     * Keeps only list row lines and drops everything up to and including ": ". Each result then
     * starts with the row's key, as in "1 groupname=...".
     */
    private static List<String> rows(List<String> out) {
        return out.stream().filter(s -> s.startsWith("  billlistap row ")).map(s -> s.substring(s.indexOf(':') + 2))
                .collect(Collectors.toList());
    }

    /**
     * Returns ISO yyyy-MM-dd text for today plus the given days, to match dates the form derives
     * from the CURRENT_DATE offsets in the seeded rows.
     */
    private static String day(int plus) {
        return LocalDate.now().plusDays(plus).toString();
    }

    @Test
    void openShowsCardsAndOneSortedRowPerGroup() {
        data();
        List<String> out = host.exec("open lic_license");
        assertTrue(out.contains("field: license[0].license_name = 星空旗舰版"));
        assertTrue(out.contains("field: license[0].licprodtime = 不限"));
        assertTrue(out.contains("field: license[0].licensetype = 正式许可"));
        assertTrue(out.contains("field: license[0].licversion = V5.0"));
        assertTrue(out.contains("field: license[1].license_name = ISV产品"));
        assertTrue(out.contains("field: license[1].licprodtime = " + day(-5) + " 至 " + day(30)));
        assertTrue(out.contains("field: license[1].licensetype = 临时许可"));
        List<String> rows = rows(out);
        // Group 5 from the temporary ISV licence comes before the formal licence's groups, and
        // group 1 of type '1' comes before the three groups of type '2'.
        assertEquals(List.of("5", "1", "252", "441", "16"),
                rows.stream().map(r -> r.substring(0, r.indexOf(' '))).collect(Collectors.toList()));
        // Group 1's legal assignments are 8 + 4 = 12, so the legal remainder is 10 - 12 = -2,
        // while the stored remainder of -2 is shown as 0. The description comes from
        // t_lic_groupversion for version 5.0.
        assertTrue(rows.get(1).contains("groupname=标准用户 | prodname= | groupdes=按版本描述 | totalcountlist=10 | "
                + "assignedcountlist=12 | remaincountlist=0 | legalassignedcount=12 | legalremaincount=-2 | begindate_visible="
                + day(-10) + " | enddate_visible=不限"));
        // Group 252 has an empty stored description yet shows 特性. Its end date is shown with a
        // 23:59:59 suffix.
        assertTrue(rows.get(2).contains("groupdes=特性 | totalcountlist=5 | assignedcountlist=0 | remaincountlist=5"));
        assertTrue(rows.get(2).endsWith("enddate_visible=" + day(100) + " 23:59:59"));
        assertTrue(out.contains("visibility: btnconfig shown"));
        assertTrue(host.isVisible("tabpage_assign") && host.isVisible("detail_panel"));
        // The message appears because group 1's legal assignments (12) exceed its total (10).
        assertTrue(out.contains("message: 【标准用户】请重新分配各法人公司许可数量，以确保分配的总数不超过购买的许可数。"));
    }

    @Test
    void smsAndWorkflowGroupsCountSendsAndEnabledProcessesAndUddShowsUnlimited() {
        data();
        List<String> rows = rows(host.exec("open lic_license"));
        // SMS group 16 stores total 3 but shows 30000. Assigned counts the two successful sends,
        // leaving 30000 - 2 = 29998.
        assertTrue(rows.get(4).contains("totalcountlist=30000 | assignedcountlist=2 | remaincountlist=29998"));
        // Workflow group 441 has total 1 against two enabled processes, and its remainder shows 0
        // rather than -1.
        assertTrue(rows.get(3).contains("totalcountlist=1 | assignedcountlist=2 | remaincountlist=0"));
        // UDD shows unlimited for total and remainder and "-" for assigned, despite its stored
        // 999999.
        assertTrue(rows.get(0).contains("groupdes=UDD | totalcountlist=不限 | assignedcountlist=- | remaincountlist=不限"));
    }

    @Test
    void highAvailabilityAllocationReplacesAssignedAndOemShowsIsvAndUserGroups() {
        data();
        // With high availability on, group 1's assigned count comes from its three
        // t_lic_groupuserrel rows, giving 10 - 3 = 7. With OEM on, only groups 5 and 1 remain
        // listed.
        System.setProperty("license.highavailability", "true");
        System.setProperty("kd.oem", "true");
        sql("insert into t_lic_groupuserrel values (1, 1), (1, 2), (1, 3)");
        List<String> rows = rows(host.exec("open lic_license"));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("5 "));
        assertTrue(rows.get(1).contains("totalcountlist=10 | assignedcountlist=3 | remaincountlist=7"));
    }

    @Test
    void legalFieldsConfigButtonAndModulePanelFollowTheirConditions() {
        data();
        // Each change targets one expected hidden part: level '20' for the legal fields, removing
        // group 252's detail for the config button, and version 3.5 with no mode for the module
        // panels.
        sql("update t_perm_admin set flevel = '20'", "delete from t_lic_licensedetail where fgroupid = 252",
            "update t_lic_license set fproductversion = '3.5'");
        List<String> out = host.exec("open lic_license");
        assertTrue(out.contains("visibility: btnconfig hidden"));
        assertTrue(out.contains("visibility: legalassignedcount, legalremaincount, legalpersonassign, tabpage_assign hidden"));
        assertTrue(out.contains("visibility: detail_panel, division_panel hidden"));
        // The form is closed so that the next open reads the updated mode. Mode 2 alone brings the
        // module panels back.
        host.exec("close");
        sql("update t_lic_license set fmodetype = 2");
        assertTrue(host.exec("open lic_license").contains("visibility: detail_panel, division_panel shown"));
    }

    @Test
    void cardClickAndSearchFilterTheList() {
        data();
        host.exec("open lic_license");
        // Card 0 (licence 100) lists its four groups. Card 1 later lists only the ISV group.
        assertEquals(4, rows(host.exec("rowclick license 0")).size());
        // The name term 流程 matches only group 441.
        assertEquals(List.of("441 "), rows(host.exec("search filtercontainerap " + FIELDS + " 流程"))
                .stream().map(r -> r.substring(0, 4)).collect(Collectors.toList()));
        // "g0" matches number G01, so the number search ignores case.
        assertTrue(rows(host.exec("search filtercontainerap " + FIELDS + " g0")).get(0).startsWith("1 "));
        // A search with no term brings back all four rows of the selected card.
        assertEquals(4, rows(host.exec("search filtercontainerap " + FIELDS)).size());
        assertEquals(1, rows(host.exec("rowclick license 1")).size());
    }

    @Test
    void searchFindsNamesOfTheGroupMapAndEveryTerm() {
        data();
        // A new host is created after changing kd.lang so that the form opens under en_US.
        System.setProperty("kd.lang", "en_US");
        host = new ConsoleHost();
        host.exec("open lic_license");
        // no group has an en_US name: rows and the name search take the names of the group map
        assertEquals(1, rows(host.exec("search billlistap " + FIELDS + " 标准")).size());
        // The same name text finds nothing when only the number field is searched.
        assertTrue(rows(host.exec("search billlistap lic_licensedetail.group.number 标准")).isEmpty());
        // The \b character separates two terms, and a row matching either one is listed: 流程 finds
        // group 441 and %SMS% finds group 16.
        assertEquals(2, rows(host.exec("search billlistap " + FIELDS + " 流程\b%SMS%")).size());
        // A term containing a quote returns no rows instead of failing.
        assertTrue(rows(host.exec("search billlistap " + FIELDS + " o'n")).isEmpty());
    }

    @Test
    void rowClickFillsValidModulesFirstAndLegalPersons() {
        data();
        host.exec("open lic_license");
        // Clicking group 1 lists module 32 first, which has no dates and shows the detail's begin
        // date, then the expired module 31 with its own dates. Legal persons follow in assignment
        // order.
        List<String> out = host.exec("rowclick billlistap 1");
        assertTrue(out.contains("field: modulesentry[0].module = 32 报表"));
        assertTrue(out.contains("field: modulesentry[0].modulebegindate = " + day(-10)));
        assertTrue(out.contains("field: modulesentry[1].module = 31 总账"));
        assertTrue(out.contains("field: legalpersonentry[1].legalperson = 100002 法人二"));
        assertTrue(out.contains("field: legalpersonentry[1].assignedcount = 4"));
        assertTrue(host.exec("show").contains("    [1] module=31 总账 module_name=总账 V2 modulebegindate=" + day(-400)
                + " moduleenddate=" + day(-300)));
    }

    @Test
    void exportWritesAnXlsxWithLegalColumnsOnlyWhenAllowed() throws Exception {
        data();
        host.exec("open lic_license");
        List<List<String>> sheet = export();
        assertEquals(List.of("分组简码", "分组名称", "产品名称", "分组描述", "许可数量", "已占许可量", "剩余许可量", "许可文件类型",
                "许可已分配数量", "许可剩余可分配数量", "租赁起始时间", "租赁结束时间"), sheet.get(0));
        // The header plus all five groups of both licences gives six rows, and the two legal
        // columns are present at admin level 10.
        assertEquals(6, sheet.size());
        // Group 16 has no legal rows, so it shows 0 legally assigned and all 30000 still
        // assignable. Export dates carry 00:00:00.
        assertTrue(sheet.contains(List.of("SMS", "流量短信版", "星空旗舰版", "短信条数", "30000", "2", "29998", "正式", "0",
                "30000", day(-10) + " 00:00:00", day(100) + " 00:00:00")));
        // At level '20' the two legal columns drop, leaving 10 headers. After clicking card 1 only
        // the UDD row is exported, with the stored 999999 and the description 注册用户.
        sql("update t_perm_admin set flevel = '20'");
        host.exec("rowclick license 1");
        sheet = export();
        assertEquals(10, sheet.get(0).size());
        assertEquals(List.of("UDD", "阿里用户", "ISV产品", "注册用户", "999999", "0", "999999", "临时", day(-10) + " 00:00:00",
                day(30) + " 00:00:00"), sheet.get(1));
        assertEquals(2, sheet.size());
    }

    private List<List<String>> export() throws Exception {
        String url = host.exec("item btnexport toolbarap").stream().filter(s -> s.startsWith("download: ")).findFirst()
                .orElseThrow().substring("download: file://".length());
        List<List<String>> sheet = new ArrayList<>();
        try (Workbook wb = new XSSFWorkbook(new FileInputStream(url))) {
            assertEquals(0, wb.getSheetAt(0).getFirstRowNum());
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach((Cell c) -> cells.add(c.getStringCellValue()));
                sheet.add(cells);
            }
        }
        return sheet;
    }

    @Test
    void nonAdminGetsErrorsInsteadOfExportConfigAndAssignment() {
        data();
        // User 2 has no t_perm_admin row, so all three operations are expected to refuse.
        System.setProperty("kd.user.id", "2");
        host.exec("open lic_license");
        // Newline-separated commands run in one exec call and share one output list.
        List<String> out = host.exec("op donothing\nop formconfig\nop legalpersonassign");
        assertTrue(out.contains("error: 非管理员，无导出权限。"));
        assertTrue(out.contains("error: 非管理员，无开发服务融合版表单配置权限。"));
        assertTrue(out.contains("error: 非管理员，无法人公司配置权限。"));
        // None of the refusals may produce a download or open a form.
        assertFalse(out.stream().anyMatch(s -> s.startsWith("download:") || s.startsWith("form opened:")));
    }

    @Test
    void configAssignAndRefreshOperations() {
        data();
        host.exec("open lic_license");
        // The config button opens the standard development list in a new main tab.
        assertTrue(host.exec("item btnconfig toolbarap").stream()
                .anyMatch(s -> s.startsWith("form opened: lic_stddevcfglist ") && s.contains("show=MainNewTabPage")));
        // After closing that tab, selecting group 1 lets legal person assign open as a modal with
        // licgroupid=1 and a refresh callback.
        host.exec("close\nselect billlistap 1");
        assertTrue(host.exec("item legalpersonassign toolbarap").stream().anyMatch(s -> s.startsWith("form opened: "
                + "lic_legalpersonassign ") && s.endsWith("show=Modal status=EDIT params={licgroupid=1} callback=refresh (placeholder)")));
        // Closing the modal reloads the list, so the output shows all five rows again.
        assertEquals(5, rows(host.exec("close")).size());
        // Group 5 gets a legal row and is selected on card 1; licence 200 is then deleted. On
        // refresh the legal entry is cleared, four groups remain and one card is left.
        sql("insert into t_lic_legalassign values (3, 100001, 5, 1, 0)");
        host.exec("rowclick license 1\nrowclick billlistap 5");
        sql("delete from t_lic_licensedetail where fid = 200", "delete from t_lic_license where fid = 200");
        List<String> out = host.exec("op refresh");
        assertTrue(out.contains("field: legalpersonentry rows cleared"));
        assertEquals("list rows: billlistap 4 of 4", out.stream().filter(s -> s.startsWith("list rows:")).reduce((a, b) -> b).get());
        assertTrue(host.exec("show").contains("  cards license: 1 rows"));
    }

    @Test
    void legalPersonAssignNeedsOneRowOfAUserGroup() {
        data();
        host.exec("open lic_license");
        // Three cases are refused in turn: nothing selected, two rows selected, and feature group
        // 16 alone.
        assertTrue(host.exec("op legalpersonassign").contains("tip: 请选中一条许可分组数据。"));
        assertTrue(host.exec("select billlistap 1 16\nop legalpersonassign")
                .contains("tip: 只能对一条许可分组数据进行“法人公司配置”。"));
        assertTrue(host.exec("select billlistap 16\nop legalpersonassign").contains("tip: 特性许可不支持法人公司配置。"));
    }

    @Test
    void listIsPaged() {
        data();
        host.exec("open lic_license");
        BillList list = (BillList) host.top().getControl("billlistap");
        // Page size 2 and page index 3 over five rows leave one row: group 16, last in the sort
        // order.
        list.setPageSize(2);
        list.setPageIndex(3);
        List<String> out = host.exec("op refresh");
        assertTrue(out.contains("list rows: billlistap 1 of 5"));
        assertTrue(rows(out).get(0).startsWith("16 "));
    }
}
