/*
 * Shows license groups in a list with their total, used and remaining counts, beside a card strip
 * of installed licenses and entries for the selected group's modules and legal-person allocations.
 * Filters are kept in the page cache under "filters" as a JSON map of named DataSet filter
 * expressions: a card click sets the "detailid" entry, a search sets "searchFilters", and the
 * custom data provider applies all entries to its query result. The provider writes the row count
 * under "size" before its count methods read it. Toolbar operations export the figures to Excel,
 * open a configuration list, or open the legal-person allocation dialog.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.attachment.DisposableUrlParam;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseModuleUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.workflow.message.api.SmsUsingQuantities;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The list's columns, rows and search filtering are all built here: beforeCreateListColumns adds
 * columns from arrays, beforeCreateListDataProvider installs LicDetailListDataProviderImpl, and
 * setFilter turns searches into DataSet filter text that the provider applies.
 */
public class LicenseDetailListPlugin extends AbstractListPlugin {
    private static Log logger = LogFactory.getLog(LicenseDetailListPlugin.class);

    public static final String PRODNAME = "prodname";

    public static final String GROUPNUMBER = "groupnumber";

    public static final String GROUPNAME = "groupname";

    public static final String GROUPDES = "groupdes";

    public static final String TOTALCOUNT = "totalcountlist";

    public static final String ASSIGNEDCOUNT = "assignedcountlist";

    public static final String REMAINCOUNT = "remaincountlist";

    public static final String LICENSETYPE = "licensetype";

    public static final String LEGALASSIGNEDCOUNT = "legalassignedcount";

    public static final String LEGALREMAINCOUNT = "legalremaincount";

    public static final String LEGALPERSONASSIGN = "legalpersonassign";
    public static final String TABPAGE_ASSIGN = "tabpage_assign";

    public static final String LEGALPERSONENTRY = "legalpersonentry";

    public static final String BEGINDATE = "begindate_visible";

    public static final String ENDDATE = "enddate_visible";
    public static final String DETAILID = "detailid";
    /**
     * Maps a group's display name to its negative remaining allocation (total minus the
     * legal-person assigned sum). The data provider fills it and showMessage reports it after
     * binding; for example, a total of 10 with 12 assigned stores "-2".
     */
    private Map<String, String> legalIllegalData = new HashMap<>(16);
    private static final String LIC_MODULE = "lic_module";

    /**
     * 如果群返回的注册用户数量是UDD999999，展示“不限”
     */
    private static final String UDD_GROUP_TOTAL_COUNT = "999999";
    /**
     * Holds the next sheet row number for exportExcel. Each export resets it to 0, and addRowIndex
     * advances it.
     */
    private int index = 0;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Pairs of caption and field key, in column order. Both the list columns and the export are
     * built from it. exportExcel refers to entries by position: 8 and 9 are the legal-person
     * counts and 10 and 11 are the lease dates, so reordering the pairs shifts what the export
     * skips and reads. The captions are loaded once per plugin instance.
     */
    private String[][] arrays = {
            {ResManager.loadKDString("分组简码", "LicenseDetailListPlugin_0", "bos-license-formplugin", new Object[0]),
                    GROUPNUMBER},
            {ResManager.loadKDString("分组名称", "LicenseDetailListPlugin_1", "bos-license-formplugin", new Object[0]),
                    GROUPNAME},
            {ResManager.loadKDString("产品名称", "LicenseDetailListPlugin_12", "bos-license-formplugin", new Object[0]),
                    PRODNAME},
            {ResManager.loadKDString("分组描述", "LicenseDetailListPlugin_23", "bos-license-formplugin", new Object[0]),
                    GROUPDES},
            {ResManager.loadKDString("许可数量", "LicenseDetailListPlugin_3", "bos-license-formplugin", new Object[0]),
                    TOTALCOUNT},
            {ResManager.loadKDString("已占许可量", "LicenseDetailListPlugin_4", "bos-license-formplugin", new Object[0]),
                    ASSIGNEDCOUNT},
            {ResManager.loadKDString("剩余许可量", "LicenseDetailListPlugin_5", "bos-license-formplugin", new Object[0]),
                    REMAINCOUNT},
            {ResManager.loadKDString("许可文件类型", "LicenseDetailListPlugin_6", "bos-license-formplugin", new Object[0]),
                    LICENSETYPE},
            {ResManager.loadKDString("许可已分配数量", "LicenseDetailListPlugin_13", "bos-license-formplugin", new Object[0]),
                    LEGALASSIGNEDCOUNT},
            {ResManager.loadKDString("许可剩余可分配数量", "LicenseDetailListPlugin_14", "bos-license-formplugin",
                    new Object[0]), LEGALREMAINCOUNT},
            {ResManager.loadKDString("租赁起始时间", "LicenseDetailListPlugin_18", "bos-license-formplugin", new Object[0]),
                    BEGINDATE},
            {ResManager.loadKDString("租赁结束时间", "LicenseDetailListPlugin_19", "bos-license-formplugin", new Object[0]),
                    ENDDATE}};

    /**
     * Wires toolbar clicks, card clicks and the module-name fill. The map of module names is read
     * once here and captured by the listener below, so every packaged module row is looked up in
     * that one snapshot.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        CardEntry license = this.getControl("license");
        Map<String, String> allLicenseModuleName = LicenseModuleUtil.getAllLicenseModuleName();
        // 注册行点击监听
        license.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                cardRowClickAddFilter(evt);
            }

            @Override
            public void entryRowDoubleClick(RowClickEvent evt) {
                cardRowClickAddFilter(evt);
            }
        });

        // 为模块名称赋值
        EntryGrid modulesentry = this.getControl("modulesentry");
        // Overwrites module_name as each module row is packaged for the client, using the module
        // number as the key. Rows with no module, or whose number has no non-blank name in the
        // map, keep their value.
        modulesentry.addPackageDataListener(new Consumer<PackageDataEvent>() {

            @Override
            public void accept(PackageDataEvent packageDataEvent) {
                DynamicObject rowData = packageDataEvent.getRowData();
                if (null == rowData || null == rowData.getString("module")) {
                    return;
                }
                String number = rowData.getString("module.number");
                String nameVersion = allLicenseModuleName.get(number);
                if (StringUtils.isBlank(nameVersion)) {
                    return;
                }
                rowData.set("module_name", nameVersion);
            }
        });
    }

    /**
     * Reads the license id stored in the clicked card's license_detail field and adds
     * "detailid=<id>" to the filter map. For example, id 100 gives "detailid=100", which is
     * matched against the detailid column (the license id a.fid) in the provider's query. The id
     * is also cached on its own so loadLicenseCard can reselect the card. The module and
     * legal-person entries are emptied because the list selection is cleared as well.
     */
    private void cardRowClickAddFilter(RowClickEvent evt) {
        int row = evt.getRow();
        EntryData entryData = ((CardEntry) evt.getSource()).getEntryData();
        String detailId = (String) entryData.getDataEntitys()[row].get("license_detail");
        String filters = this.getView().getPageCache().get("filters");
        Map filterMap = null;
        if (StringUtils.isEmpty(filters)) {
            filterMap = new HashMap<>(10);
        } else {
            filterMap = JSON.parseObject(filters, Map.class);
        }
        // Writing under the fixed key replaces any earlier card filter, so only the last clicked
        // license applies; a search entry under searchFilters is kept beside it.
        filterMap.put(DETAILID, DETAILID + "=" + detailId);
        this.getView().getPageCache().put("filters", JSON.toJSONString(filterMap));
        this.getView().getPageCache().put(DETAILID, detailId);
        BillList billlistap = this.getControl("billlistap");
        billlistap.setClearSelection(true);
        billlistap.refresh();
        this.getModel().deleteEntryData("modulesentry");
        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
            this.getModel().deleteEntryData("legalpersonentry");
        }
    }

    /**
     * 许可分配结束后回调
     * 
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The legal-person dialog is opened with the action id "refresh", so closing it reloads
        // the list to show the new allocations. Other action ids do nothing here.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("refresh".equals(actionId)) {
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }

    /**
     * Opens the lic_stddevcfg list in a new main tab. Its page id is this page's id with the form
     * id appended, so it is fixed for each list page.
     */
    private void showConfigListForm() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("lic_stddevcfg");
        param.setFormId("lic_stddevcfglist");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setPageId(this.getView().getPageId() + "lic_stddevcfg");
        this.getView().showForm(param);
    }

    /**
     * Writes one header row, then one row per license group from getLicDetailInfo, into a
     * streaming workbook. It uploads the file through writeToFile and sends the client a download
     * action. The legal-person columns are written only when allocation is enabled and the user
     * passes the admin check with the "10" argument. The header loop and the data loop skip the
     * same indexes, so each cell lines up under its caption. A failure while writing or uploading
     * is logged and shown as a notification.
     */
    private void exportExcel() {
        // Row numbering restarts at zero for each export because index lives on the plugin
        // instance and keeps its value between calls.
        setIndex(0);
        // 设置导出的内容
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet sheet = wb.createSheet("sheet1");

        // 设置第一行字段名称
        CellStyle cellStyle = wb.createCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        SXSSFRow row = sheet.createRow(addRowIndex());
        // 开启并且是平台管理员，则导出信息需要出现法人公司相关
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId, "10");

        int columnCount = 0;
        for (int i = 0; i < arrays.length; i++) {
            if (!(enableLegalPersonAssign && isAdminUser) && (i == 8 || i == 9)) {
                continue;
            }
            if (i == 12) {
                continue;
            }
            SXSSFCell cell = row.createCell(columnCount);
            cell.setCellStyle(cellStyle);
            cell.setCellValue(arrays[i][0]);
            // Width follows the caption's byte length in the default charset. POI measures width
            // in 1/256 of a character, so a 12-byte caption gets 12*2*160 = 3840, about 15
            // characters.
            sheet.setColumnWidth(columnCount++, arrays[i][0].getBytes().length * 2 * 160);
        }

        DynamicObjectCollection detailInfo = getLicDetailInfo();
        for (DynamicObject dynamicObject : detailInfo) {
            row = sheet.createRow(addRowIndex());
            columnCount = 0;
            for (int i = 0; i < arrays.length; i++) {
                // 开启并且是平台管理员，则导出信息需要出现法人公司相关
                if (!(enableLegalPersonAssign && isAdminUser) && (i == 8 || i == 9)) {
                    continue;
                }

                if (i == 12) {
                    continue;
                }

                SXSSFCell cell = row.createCell(columnCount++);
                String value;
                // The dates are read from the *_visible keys where getLicDetailInfo stored them.
                // The end date may already be the localized "unlimited" text instead of a date.
                if (i == 10) {
                    value = dynamicObject.getString("begindate_visible");
                } else if (i == 11) {
                    value = dynamicObject.getString("enddate_visible");
                } else {
                    value = dynamicObject.getString(arrays[i][1]);
                }
                cell.setCellValue(value);
            }
        }

        // 导出Excel并且提供下载
        try {
            String url = writeToFile(wb);
            // The upload URL goes to the client as a download action rather than being opened as a
            // view.
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("download", url);
        } catch (Exception e) {
            logger.error("LicenseDetailListPlugin.exportExcel : e = " + e);
            getView().showErrorNotification(ResManager.loadKDString("导出失败。", "LicenseDetailListPlugin_55", "bos-license-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the current row number, then advances it. The first call after setIndex(0) returns
     * 0, the next returns 1, and so on.
     */
    private int addRowIndex() {
        int index = getIndex();
        setIndex(index + 1);
        return index;
    }

    /**
     * Builds the full, unpaged export data. It runs one SQL query joining license detail, license,
     * group, localized group name and localized product name, then applies the cached filters. It
     * recomputes counts per group the way the list provider does and turns each row into a
     * lic_license DynamicObject holding display values. Unlike the provider, it adds product name
     * and license type, and it neither limits OEM groups nor substitutes the UDD placeholders.
     */
    public DynamicObjectCollection getLicDetailInfo() {
        DynamicObjectCollection col =
                new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("lic_license"), null);
        StringBuilder sql = new StringBuilder();
        String filterStr = this.getView().getPageCache().get("filters");
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        // With legal-person allocation on, legal assignments are left-joined and summed per detail
        // row, which needs the GROUP BY below. With it off, no aggregate is selected and there is
        // no grouping.
        if (enableLegalPersonAssign) {
            sql.append(
                    " SELECT DISTINCT g.fname softwarename,a.fid detailid,f.fid id, a.fgroupid groupid, pl.fname prodname,g.fproductversion prodversion,a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,a.fenddate enddate, ");
            sql.append(
                    " a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype,sum(d.fassignednum) legalassignedcount ");
            sql.append(" from t_lic_licensedetail a ");
            sql.append(" INNER JOIN t_lic_license g on g.fid = a.fid ");
            sql.append(" INNER JOIN t_lic_group f on f.fid = a.fgroupid ");
            sql.append(" LEFT JOIN t_lic_legalassign d on f.fid = d.fgroupid ");
            sql.append(" INNER JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
            // Localized names are joined on Locale.getDefault(), so this column follows the server
            // locale. Names from LicenseGroupUtil.getLicenseGroup replace it wherever that map has
            // the group.
            sql.append(String.format(" e.flocaleid = '%s' ", Locale.getDefault().toString()));
            sql.append(" left outer join t_lic_isvprod p on p.fid = g.fprodid ");
            sql.append(" left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
            sql.append(String.format(" pl.flocaleid = '%s' ", Locale.getDefault().toString()));
            sql.append(
                    " group by g.fname,a.fid,f.fid,a.fgroupid,pl.fname,g.fproductversion,a.fgroupid,f.fnumber,e.fname ,f.ftype,a.ftotalcount,a.fassignedcount,a.fremaincount,g.ftype,a.fbegindate,a.fenddate");
        } else {
            sql.append(
                    " SELECT DISTINCT g.fname softwarename,a.fid detailid,f.fid id, a.fgroupid groupid, pl.fname prodname,g.fproductversion prodversion,a.fgroupid id,f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,a.fenddate enddate,");
            sql.append(
                    " a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,a.fremaincount remaincountlist,g.ftype licensetype ");
            sql.append(" from t_lic_licensedetail a ");
            sql.append(" INNER JOIN t_lic_license g on g.fid = a.fid ");
            sql.append(" INNER JOIN t_lic_group f on f.fid = a.fgroupid ");
            sql.append(" INNER JOIN t_lic_group_l e on e.fid = a.fgroupid and ");
            sql.append(String.format(" e.flocaleid = '%s' ", Locale.getDefault().toString()));
            sql.append(" left outer join t_lic_isvprod p on p.fid = g.fprodid ");
            sql.append(" left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
            sql.append(String.format(" pl.flocaleid = '%s' ", Locale.getDefault().toString()));
        }

        // Maps group id to display name. Where a group is present, this name takes precedence over
        // the query's localized group name.
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        DataSet exportDataSet = null;
        boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        Map<Long, Integer> licAllocateNumberByGroupIds = new HashMap<>(0);
        // 开启注册用户开关 并且 有池化分组的话再查询云端的注册许可变更结果
        if (isHighAvailabilityMode && (!LicenseCache.isCtrlAmountIgnoreTime()
                && !Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()))) {
            Map<String, String> hasBoughtRegLicGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
            List<Long> groupIds = new ArrayList<>(32);
            if (!CollectionUtils.isEmpty(hasBoughtRegLicGroup)) {
                for (String groupIdStr : hasBoughtRegLicGroup.keySet()) {
                    groupIds.add(Long.parseLong(groupIdStr));
                }
            }
            licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
        }
        try {
            exportDataSet = DB.queryDataSet("export_license_detail", DBRoute.basedata, sql.toString());
            // A filter string of "[]" is skipped. Each map value narrows the DataSet further, so
            // the card filter and the search filter combine as AND.
            if (StringUtils.isNotEmpty(filterStr) && !("[]").equals(filterStr)) {
                @SuppressWarnings("unchecked")
                Map<String, String> filters = JSON.parseObject(filterStr, Map.class);

                for (String filter : filters.values()) {
                    exportDataSet = exportDataSet.filter(filter);
                }
            }

            // Version-specific group descriptions, keyed by group id, for the product version the
            // server reports.
            Map<String, String> licenseGroupDes =
                    LicenseGroupUtil.getLicenseGroupDes(LicenseServiceHelper.getProductVersion());
            for (Row row : exportDataSet) {
                Map<String, Object> dataInfo = new HashMap<>(16);
                String groupId = row.getString("groupid");
                String softWareName = row.getString("softwarename");
                String name = row.getString("prodname");
                // A non-empty software name on the license wins over the product name. If it
                // contains the fixed marker string, the localized platform name is shown instead.
                if (StringUtils.isNotEmpty(softWareName)) {
                    if (softWareName.contains("kingdee eas nextcloud")) {
                        name = ResManager.loadKDString("金蝶云·苍穹", "LicenseDetailListPlugin_26",
                                "bos-license-formplugin", new Object[0]);
                    } else {
                        name = softWareName;
                    }
                }
                dataInfo.put(PRODNAME, name);
                dataInfo.put(GROUPNUMBER, row.getString(GROUPNUMBER));
                if (licenseGroup.containsKey(groupId)) {
                    dataInfo.put(GROUPNAME, licenseGroup.get(groupId));
                } else {
                    dataInfo.put(GROUPNAME, row.getString(GROUPNAME));
                }

                String groupDes = row.getString("groupdes");
                String groupDesVersion = licenseGroupDes.get(groupId);
                if (!StringUtils.isBlank(groupDesVersion)) {
                    groupDes = groupDesVersion;
                }

                // Description precedence is: version-specific text from getLicenseGroupDes, then
                // the stored description, then the group type code, which getGroupDes later turns
                // into a label.
                dataInfo.put(GROUPDES, StringUtils.isEmpty(groupDes) ? row.getString("type") : groupDes);

                Integer totalCount = row.getInteger(TOTALCOUNT);
                dataInfo.put(TOTALCOUNT, totalCount);
                Integer assCount = row.getInteger(ASSIGNEDCOUNT);
                // 开启注册用户开关，以及使用的该分组是池化的分组资源
                long groupIdL = Long.parseLong(groupId);
                Integer regAssCount = licAllocateNumberByGroupIds.get(groupIdL);
                Integer remainCount = row.getInteger(REMAINCOUNT);
                // Example: a total of 50 with an engine count of 60 gives assigned 60 and
                // remaining -10, which is clamped to 0 below. When the engine has no entry for the
                // group, the stored assigned and remaining counts stay.
                if (isHighAvailabilityMode && (null != regAssCount)) {
                    assCount = regAssCount;
                    remainCount = totalCount - regAssCount;
                }
                dataInfo.put(ASSIGNEDCOUNT, assCount);
                if (enableLegalPersonAssign) {
                    int legalCount = 0;
                    Integer count = row.getInteger(LEGALASSIGNEDCOUNT);
                    if (null != count) {
                        legalCount = count;
                    }
                    dataInfo.put(LEGALASSIGNEDCOUNT, legalCount);
                    // Legal remaining is the total minus the summed legal assignment, with a
                    // missing sum taken as 0. Group 16 scales this result by 10000, like its total
                    // below.
                    int legalRemainCount = row.getInteger(TOTALCOUNT) - legalCount;
                    if (groupId.equals("16")) {
                        dataInfo.put(LEGALREMAINCOUNT, legalRemainCount * 10000);
                    } else {
                        dataInfo.put(LEGALREMAINCOUNT, legalRemainCount);
                    }
                }

                // Negative remaining counts, such as those produced by the override above, are
                // shown as 0.
                if (remainCount < 0) {
                    remainCount = 0;
                }
                dataInfo.put(REMAINCOUNT, remainCount);
                dataInfo.put(LICENSETYPE, row.getString(LICENSETYPE));
                dataInfo.put(BEGINDATE, row.getDate("begindate"));
                dataInfo.put(ENDDATE, row.getDate("enddate"));
                dataInfo.put("id", row.getString("id"));

                // 流量短信版
                if (groupId.equals("16")) {
                    // For group 16 the stored total is multiplied by 10000, and usage comes from
                    // the message center's successful SMS count. A total of 3 becomes 30000, and
                    // 12000 sent leaves 18000, never below 0. This replaces any high-availability
                    // override for the group.
                    long total = Long.parseLong(String.valueOf(dataInfo.get(TOTALCOUNT)));
                    long actTotal = total * 10000;
                    dataInfo.put(TOTALCOUNT, actTotal);
                    SmsUsingQuantities smsUsingQuantitySummary = MessageCenterServiceHelper.getSmsUsingQuantitySummary();
                    Long successSum = smsUsingQuantitySummary.getSuccessSum();
                    Long sum = 0L;
                    if (null != successSum) {
                        sum = successSum;
                    }
                    dataInfo.put(ASSIGNEDCOUNT, sum);
                    Long remain = actTotal - sum;
                    if (remain < 0) {
                        remain = 0L;
                    }
                    dataInfo.put(REMAINCOUNT, remain);
                }
                // 流程服务云版
                if (groupId.equals("441")) {
                    // For group 441 the used count is the workflow service's enabled process
                    // count, and remaining is the total minus that, clamped at 0. If the call
                    // fails, the error is logged and the counts computed above remain.
                    try {
                        long total = Long.parseLong(String.valueOf(dataInfo.get(TOTALCOUNT)));
                        long enableSuccessCount = WorkflowServiceHelper.getEnableProcessCount();
                        dataInfo.put(ASSIGNEDCOUNT, enableSuccessCount);
                        long remain = total - enableSuccessCount;
                        if (remain < 0) {
                            remain = 0;
                        }
                        dataInfo.put(REMAINCOUNT, remain);
                    } catch (Exception e) {
                        logger.error("获取流程服务云流量版计数异常", e);
                    }
                }
                dataList.add(dataInfo);
            }
        } catch (Exception e) {
            logger.error("引出许可详情出错，错误信息：" + e.getMessage());
        } finally {
            if (null != exportDataSet) {
                exportDataSet.close();
            }
        }

        // This overwrites the same page-cache "size" that the list provider's count methods read
        // back.
        this.getPageCache().put("size", dataList.size() + "");
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> map = dataList.get(i);

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_license");
            dynamicObject.set(PRODNAME, map.get(PRODNAME));
            dynamicObject.set(GROUPNUMBER, map.get(GROUPNUMBER));
            dynamicObject.set(GROUPNAME, map.get(GROUPNAME));
            dynamicObject.set(GROUPDES, getGroupDes(String.valueOf(map.get(GROUPDES))));

            dynamicObject.set(TOTALCOUNT, map.get(TOTALCOUNT));
            if (enableLegalPersonAssign) {
                dynamicObject.set(LEGALASSIGNEDCOUNT, map.get(LEGALASSIGNEDCOUNT));
                dynamicObject.set(LEGALREMAINCOUNT, map.get(LEGALREMAINCOUNT));
            }
            dynamicObject.set(ASSIGNEDCOUNT, map.get(ASSIGNEDCOUNT));
            dynamicObject.set(REMAINCOUNT, map.get(REMAINCOUNT));
            // Type "1" is shown as formal; any other value is shown as temporary.
            dynamicObject.set(LICENSETYPE,
                    map.get(LICENSETYPE).equals("1")
                            ? ResManager.loadKDString("正式", "LicenseDetailListPlugin_10", "bos-license-formplugin",
                                    new Object[0])
                            : ResManager.loadKDString("临时", "LicenseDetailListPlugin_11", "bos-license-formplugin",
                                    new Object[0]));
            dynamicObject.set(BEGINDATE, map.get(BEGINDATE));
            Date endDate = (Date) map.get(ENDDATE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            // End dates in the year 2099 or later are shown as the localized "unlimited" text;
            // earlier ones stay Date values.
            if (calendar.get(Calendar.YEAR) < 2099) {
                dynamicObject.set(ENDDATE, endDate);
            } else {
                dynamicObject.set(ENDDATE,
                        ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin",
                                new Object[0]));
            }
            dynamicObject.set("id", map.get("id"));
            col.add(dynamicObject);
        }
        return col;
    }

    /**
     * zh_CN:1=注册用户;2=特性;3=员工数量;4=税号
     * en:1=registered users;2=characteristic;3=number of employees;4=tax number
     * zh_TW:1=註冊使用者;2=特性;3=員工數量;4=稅號
     */
    private static String getGroupDes(String type) {
        // Codes "1" to "6" map to localized labels. Any other text, such as a description already
        // supplied by getLicenseGroupDes, is returned unchanged: "3" gives the employee-count
        // label, while "abc" stays "abc".
        switch (type) {
            case "1":
                return ResManager.loadKDString("注册用户", "LicenseDetailListPlugin_8", "bos-license-formplugin",
                        new Object[0]);
            case "2":
                return ResManager.loadKDString("特性", "LicenseDetailListPlugin_9", "bos-license-formplugin",
                        new Object[0]);
            case "3":
                return ResManager.loadKDString("员工数量", "LicenseDetailListPlugin_21", "bos-license-formplugin",
                        new Object[0]);
            case "4":
                return ResManager.loadKDString("税号", "LicenseDetailListPlugin_22", "bos-license-formplugin",
                        new Object[0]);
            case "5":
                return ResManager.loadKDString("签署次数", "LicenseDetailListPlugin_27", "bos-license-formplugin",
                        new Object[0]);
            case "6":
                return ResManager.loadKDString("项目数量", "LicenseDetailListPlugin_28", "bos-license-formplugin",
                        new Object[0]);
            default:
                return type;
        }
    }

    /**
     * Serializes the whole workbook in memory and stores it in the temporary file cache, which
     * yields a stream. It uploads that stream to the attachment file service under a per-export
     * path containing a random UUID. It then returns a one-time download URL built for the
     * uploaded file.
     */
    private String writeToFile(Workbook workbook) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // 将结果转为byte数组
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.write(os);
        byte[] data = os.toByteArray();
        // 存储在临时文件服务
        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 生成文件路径
        LocalDate now = LocalDate.now();
        StringBuilder fileName = new StringBuilder();
        fileName.append(ResManager.loadKDString("导出列表_许可分组_", "LicenseDetailListPlugin_7", "bos-license-formplugin",
                new Object[0]));
        // The file name ends with month and day as two digits each, so an export on the 5th of
        // March gets "0305" before ".xlsx". Exports on the same day share a file name, but the
        // UUID gives each a different path.
        fileName.append(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
        fileName.append(".xlsx");
        // 上传到tfs
        String url = tempFile.saveAsUrl(fileName.toString(), data, data.length);

        RequestContext ctx = RequestContext.getOrCreate();
        String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), "83bfebc8000037ac",
                "18QCB4INQ9EO" + UUID.randomUUID().toString(), fileName.toString());
        url = service.upload(new FileItem(fileName.toString(), path, tempFile.getInputStream(url)));

        DisposableUrlParam disposableUrlParam = new DisposableUrlParam();
        disposableUrlParam.setPath(url);
        disposableUrlParam.setEntityNum("lic_license");
        disposableUrlParam.setPkId("lic_license");
        // The permission item is the same "donothing" key that afterDoOperation uses to start the
        // export.
        disposableUrlParam.setPermItem("donothing");
        return AttachmentServiceHelper.genCustomAttachUrl(disposableUrlParam);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // 创建字段
        List<IListColumn> listColumns = args.getListColumns();
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        for (String[] arr : arrays) {
            // 列表不显示许可文件类型
            if (arr[1].equals(LICENSETYPE)) {
                continue;
            }
            // 未开启法人公司授权分配时，列表不显示相关字段
            if (!enableLegalPersonAssign && (arr[1].equals(LEGALASSIGNEDCOUNT) || arr[1].equals(LEGALREMAINCOUNT))) {
                continue;
            }
            listColumns.add(createListColumn(arr));
        }

    }

    /**
     * Builds a left-aligned column whose field and list field key are the field name and whose key
     * is "key" plus that name, e.g. "keygroupname". Every column gets sequence 2, so the columns
     * follow the order of arrays. Only the group name column gets an ascending sort.
     */
    public ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        listColumn.setTextAlign("left");
        listColumn.setWidth(new LocaleString("12%"));
        listColumn.setParentViewKey("gridview");
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);// 设置序列，数字越大，越靠后
        listColumn.setVisible(11);
        if (arr[1].equals(GROUPNAME)) {
            listColumn.setOrder(SortType.ASC.toString());// 设置排序规则
        }

        return listColumn;
    }

    /**
     * Cancelling the double click stops the list from opening a record; single clicks are handled
     * in listRowClick.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new LicDetailListDataProviderImpl());
    }

    /**
     * Supplies list rows from a hand-built SQL query. getData loads and converts every matching
     * row, sorts them, and returns only the requested page. It also records the full count in the
     * page cache, where getDataCount and getRealCount read it.
     */
    class LicDetailListDataProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // In an OEM environment only ISV groups and registered-user groups are listed, and ids
            // that fail to parse are skipped. If that id list ends up empty, no WHERE clause is
            // added and all groups show.
            boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
            List<Long> allShowGroupId = new ArrayList<>(16);
            if (isOEM) {
                allShowGroupId = LicenseGroupUtil.getAllIsvGroupId();
                // 将注册用户也展示出来，但是注册用户需要展示UDD_GROUP_TOTAL_COUNT
                Set<String> groupIds = LicenseGroupUtil.getLicenseGroup("1").keySet();
                if (!CollectionUtils.isEmpty(groupIds)) {
                    for (String groupId : groupIds) {
                        try {
                            allShowGroupId.add(Long.parseLong(groupId));
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType
                    ("lic_license"), null);

            String langName = Locale.getDefault().toString();
            SqlBuilder sql = new SqlBuilder();
            String filterStr = LicenseDetailListPlugin.this.getView().getPageCache().get("filters");
            boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
            if (enableLegalPersonAssign) {
                sql.append(
                        " SELECT DISTINCT a.fid detailid,f.fid id, a.fgroupid groupid, "
                                + "a.fgroupid id,f.fnumber groupnumber,"
                                + "e.fname groupname,f.fgroupdes groupdes,f.ftype type,a.fbegindate begindate,"
                                + "a.fenddate enddate,",
                        new Object[0]);
                sql.append(
                        " a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,"
                                + "a.fremaincount remaincountlist,sum(d.fassignednum) legalassignedcount ",
                        new Object[0]);
                // Unlike the export query, these joins are LEFT joins, so a detail row without a
                // matching license, group or localized name still appears with empty values.
                sql.append(" from t_lic_licensedetail a ", new Object[0]);
                sql.append(" left join t_lic_license g on g.fid = a.fid ", new Object[0]);
                sql.append(" LEFT JOIN t_lic_group f on f.fid = a.fgroupid ", new Object[0]);
                sql.append(" LEFT JOIN t_lic_legalassign d on f.fid = d.fgroupid ", new Object[0]);
                sql.append(" LEFT JOIN t_lic_group_l e on e.fid = a.fgroupid and ", new Object[0]);
                sql.append(String.format(" e.flocaleid = '%s' ", langName), new Object[0]);

                // The IN list is bound through SqlBuilder.appendIn rather than concatenated. It
                // sits before the GROUP BY, as SQL clause order requires.
                if (isOEM && !CollectionUtils.isEmpty(allShowGroupId)) {
                    sql.append(" WHERE ", new Object[0]);
                    sql.appendIn(" a.fgroupid ", allShowGroupId.toArray());
                }

                sql.append(
                        " group by a.fid,f.fid,a.fgroupid,g.fproductversion,a.fgroupid,f.fnumber,e.fname ,f.ftype,"
                                + "a.ftotalcount,a.fassignedcount,a.fremaincount,g.ftype,a.fbegindate,a.fenddate ",
                        new Object[0]);
            } else {
                sql.append(" SELECT DISTINCT a.fid detailid,f.fid id, a.fgroupid groupid , a.fgroupid id,"
                        + "f.fnumber groupnumber,e.fname groupname,f.fgroupdes groupdes,f.ftype type,"
                        + "a.fbegindate begindate,a.fenddate enddate,", new Object[0]);
                sql.append(" a.ftotalcount totalcountlist,a.fassignedcount assignedcountlist,"
                        + "a.fremaincount remaincountlist ", new Object[0]);
                sql.append(" from t_lic_licensedetail a ", new Object[0]);
                sql.append(" left join t_lic_license g on g.fid = a.fid ", new Object[0]);
                sql.append(" LEFT JOIN t_lic_group f on f.fid = a.fgroupid ", new Object[0]);
                sql.append(" LEFT JOIN t_lic_group_l e on e.fid = a.fgroupid and ", new Object[0]);
                sql.append(String.format(" e.flocaleid = '%s' ", langName), new Object[0]);
                if (isOEM && !CollectionUtils.isEmpty(allShowGroupId)) {
                    sql.append(" WHERE ", new Object[0]);
                    sql.appendIn("a.fgroupid", allShowGroupId.toArray());
                }
            }

            Map<String, String> groupId2GroupName = LicenseGroupUtil.getLicenseGroup(null);

            List<Map<String, Object>> dataList = new ArrayList<>(10);

            DataSet dataDataSet = null;

            boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
            Map<Long, Integer> licAllocateNumberByGroupIds = new HashMap<>(0);
            // The engine counts are fetched on every call, but they are used below only when
            // isHighAvailabilityMode is true.
            Map<String, String> hasBoughtRegLicGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
            List<Long> groupIds = new ArrayList<>(32);
            if (!CollectionUtils.isEmpty(hasBoughtRegLicGroup)) {
                for (String groupIdStr : hasBoughtRegLicGroup.keySet()) {
                    groupIds.add(Long.parseLong(groupIdStr));
                }
            }
            licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);

            Map<String, String> groupId2GroupDes =
                    LicenseGroupUtil.getLicenseGroupDes(LicenseServiceHelper.getProductVersion());
            try {
                dataDataSet = DB.queryDataSet("select_license_detial", DBRoute.basedata, sql);
                // As in the export, every cached filter narrows the DataSet in turn, and "[]" is
                // treated as no filter.
                if (StringUtils.isNotEmpty(filterStr) && !("[]").equals(filterStr)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> filters = JSON.parseObject(filterStr, Map.class);

                    for (String filter : filters.values()) {
                        dataDataSet = dataDataSet.filter(filter);
                    }
                }
                for (Row row : dataDataSet) {
                    Map<String, Object> dataInfo = new HashMap<>(8);
                    String groupId = row.getString("groupid");
                    dataInfo.put(GROUPNUMBER, row.getString(GROUPNUMBER));
                    if (groupId2GroupName.containsKey(groupId)) {
                        dataInfo.put(GROUPNAME, groupId2GroupName.get(groupId));
                    } else {
                        dataInfo.put(GROUPNAME, row.getString(GROUPNAME));
                    }

                    String groupDes = row.getString("groupdes");
                    String groupDesVersion = groupId2GroupDes.get(groupId);
                    if (!StringUtils.isBlank(groupDesVersion)) {
                        groupDes = groupDesVersion;
                    }
                    dataInfo.put(GROUPDES, StringUtils.isEmpty(groupDes) ? row.getString("type") : groupDes);

                    Integer totalCount = row.getInteger(TOTALCOUNT);
                    dataInfo.put(TOTALCOUNT, totalCount);
                    Integer assCount = row.getInteger(ASSIGNEDCOUNT);
                    // 开启注册用户开关，以及使用的该分组是池化的分组资源
                    long groupIdL = Long.parseLong(groupId);
                    Integer regAssCount = licAllocateNumberByGroupIds.get(groupIdL);
                    Integer remainCount = row.getInteger(REMAINCOUNT);
                    if (isHighAvailabilityMode && (null != regAssCount)) {
                        assCount = regAssCount;
                        remainCount = totalCount - regAssCount;
                    }
                    dataInfo.put(ASSIGNEDCOUNT, assCount);
                    if (enableLegalPersonAssign) {
                        int legalCount = 0;
                        Integer count = row.getInteger(LEGALASSIGNEDCOUNT);
                        if (null != count) {
                            legalCount = count;
                        }
                        dataInfo.put(LEGALASSIGNEDCOUNT, legalCount);
                        int legalRemainCount = (row.getInteger(TOTALCOUNT) - legalCount);
                        // Records each group whose legal-person allocations exceed its total,
                        // keyed by display name, for the warning from showMessage.
                        if (legalRemainCount < 0) {
                            legalIllegalData.put(String.valueOf(dataInfo.get(GROUPNAME)), legalRemainCount + "");
                        }
                        if (groupId.equals("16")) {
                            dataInfo.put(LEGALREMAINCOUNT, legalRemainCount * 10000);
                        } else {
                            dataInfo.put(LEGALREMAINCOUNT, legalRemainCount);
                        }
                    }

                    if (remainCount < 0) {
                        remainCount = 0;
                    }
                    dataInfo.put(REMAINCOUNT, remainCount);
                    dataInfo.put(BEGINDATE, row.getDate("begindate"));
                    // The end date is moved to 23:59:59 of its day before display.
                    dataInfo.put(ENDDATE, parseObject2EndDate(row.getDate("enddate")));
                    dataInfo.put("id", row.getString("id"));

                    // 流量短信版
                    if (groupId.equals("16")) {
                        // Same rule as the export: the total is scaled by 10000, the used count is
                        // the SMS success sum, and remaining is clamped at 0.
                        Long total = Long.valueOf(String.valueOf(dataInfo.get(TOTALCOUNT)));
                        Long actTotal = total * 10000;
                        dataInfo.put(TOTALCOUNT, actTotal);
                        SmsUsingQuantities smsUsingQuantitySummary =
                                MessageCenterServiceHelper.getSmsUsingQuantitySummary();
                        Long successSum = smsUsingQuantitySummary.getSuccessSum();
                        Long sum = 0L;
                        if (null != successSum) {
                            sum = successSum;
                        }
                        dataInfo.put(ASSIGNEDCOUNT, sum);
                        Long remain = actTotal - sum;
                        if (remain < 0) {
                            remain = 0L;
                        }
                        dataInfo.put(REMAINCOUNT, remain);
                    }

                    // Same workflow process count rule as the export; a failing call leaves the
                    // counts computed above.
                    if (groupId.equals("441")) {
                        try {
                            Long total = Long.valueOf(String.valueOf(dataInfo.get(TOTALCOUNT)));
                            long enableSuccessCount = WorkflowServiceHelper.getEnableProcessCount();
                            dataInfo.put(ASSIGNEDCOUNT, enableSuccessCount);
                            Long remain = total - enableSuccessCount;
                            if (remain < 0) {
                                remain = 0L;
                            }
                            dataInfo.put(REMAINCOUNT, remain);
                        } catch (Exception e) {
                            logger.error("获取流程服务云流量版计数异常", e);
                        }
                    }

                    dataList.add(dataInfo);
                }
            } catch (Exception e) {
                logger.error("加载许可详情出错，错误信息：" + e.getMessage(), e);
            } finally {
                if (null != dataDataSet) {
                    dataDataSet.close();
                }
            }

            // The count is stored before paging, so getDataCount reports all filtered rows rather
            // than only this page.
            LicenseDetailListPlugin.this.getPageCache().put("size", dataList.size() + "");

            // Rows are ordered by display group name under Chinese collation before paging, so
            // each page is cut from the sorted list.
            final Collator chineseComparator = Collator.getInstance(Locale.CHINESE);
            dataList.sort(new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> map1, Map<String, Object> map2) {
                    String text1 = (String)map1.get(GROUPNAME);
                    String text2 = (String)map2.get(GROUPNAME);
                    List<String> textList = Arrays.asList(text1, text2);
                    Collections.sort(textList, chineseComparator);
                    if (textList.get(0).equals(text1)) {
                        return -1; // text1在前面
                    }
                    if (textList.get(0).equals(text2)) {
                        return 1; // text2在前面
                    }
                    return 0; // text1和text2相等
                }
            });
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String groupDesUDD = "UDD";
            String totalCountUDD = ResManager.loadKDString("不限", "LicenseDetailListPlugin_20",
                    "bos-license-formplugin", new Object[0]);
            String assignedCountUDD = "-";
            String remainCountUDD = totalCountUDD;
            // Only indexes from start to start+limit-1 are converted. For example, start 20 and
            // limit 20 over 25 rows returns rows 20 to 24.
            for (int i = start; i < (start + limit) && i < dataList.size(); i++) {
                Map<String, Object> map = dataList.get(i);
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_license");
                dynamicObject.set(GROUPNUMBER, map.get(GROUPNUMBER));
                dynamicObject.set(GROUPNAME, map.get(GROUPNAME));
                // 数量为UDD时，描述展示UDD，总数和剩余展示不限，已占展示-
                boolean isUDD = UDD_GROUP_TOTAL_COUNT.equals(map.get(TOTALCOUNT).toString());
                dynamicObject.set(GROUPDES, isUDD ? groupDesUDD : getGroupDes(String.valueOf(map.get(GROUPDES))));
                dynamicObject.set(TOTALCOUNT, isUDD ? totalCountUDD : map.get(TOTALCOUNT));
                if (enableLegalPersonAssign) {
                    dynamicObject.set(LEGALASSIGNEDCOUNT, map.get(LEGALASSIGNEDCOUNT));
                    dynamicObject.set(LEGALREMAINCOUNT, map.get(LEGALREMAINCOUNT));
                }
                dynamicObject.set(ASSIGNEDCOUNT, isUDD ? assignedCountUDD : map.get(ASSIGNEDCOUNT));
                dynamicObject.set(REMAINCOUNT, isUDD ? remainCountUDD : map.get(REMAINCOUNT));

                dynamicObject.set(BEGINDATE, map.get(BEGINDATE));
                Date endDate = (Date)map.get(ENDDATE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // End dates before 2099 become "yyyy-MM-dd HH:mm:ss" text, normally ending in
                // 23:59:59 after parseObject2EndDate.
                if (calendar.get(Calendar.YEAR) < 2099) {
                    dynamicObject.set(ENDDATE, sdf.format(endDate));
                } else {
                    dynamicObject.set(ENDDATE,
                            ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin",
                                    new Object[0]));
                }
                dynamicObject.set("id", map.get("id"));
                col.add(dynamicObject);
            }
            // The page and the full count are also set on the query result for the list control.
            int dataCount = this.getDataCount();
            this.getQueryResult().setDataCount(dataCount);
            this.getQueryResult().setCollection(col);
            return col;
        }

        /**
         * Reads the count written by getData. If nothing has been stored yet, Integer.parseInt
         * receives null and throws, so getData must run first.
         */
        public int getDataCount() {
            return Integer.parseInt(LicenseDetailListPlugin.this.getPageCache().get("size"));
        }

        /**
         * Returns the same cached value as getDataCount, so the real and displayed counts are
         * always equal.
         */
        public int getRealCount() {
            return Integer.parseInt(LicenseDetailListPlugin.this.getPageCache().get("size"));
        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        this.getModel().deleteEntryData("modulesentry");

        ListSelectedRow listSelectedRow = evt.getCurrentListSelectedRow();
        if (listSelectedRow == null) {
            return;
        }
        Long licenseDetailId = (Long) listSelectedRow.getPrimaryKeyValue();
        // zh_CN:分组展开获取应用
        // en:Get applications by expanding the group
        // zh_TW:分組展開獲取應用
        String sql =
                "select ld.fbegindate,ld.fenddate,lga.fbizappid fbizappid, lga.fmoduleid fmoduleid,"
                        + "lga.fmodulebegindate,lga.fmoduleenddate  "
                        + "from t_lic_licensegroupapps lga INNER JOIN t_lic_licensedetail ld ON lga.fentryid = ld"
                        + ".fentryid WHERE ld.fgroupid = " + licenseDetailId;
        // Only rows with a module id are kept. Module dates fall back to the license detail dates,
        // and a row still missing either date is dropped, so every map has a begin date and an end
        // date.
        List<Map<String, Object>> modules = DB.query(DBRoute.base, sql, new ResultSetHandler<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> modules = new ArrayList<>(16);
                while (rs.next()) {
                    if (StringUtils.isNotEmpty(rs.getString("fmoduleid"))) {
                        Map<String, Object> map = new HashMap<>(4);
                        Date beginDate = rs.getTimestamp("fmodulebegindate");
                        if (ObjectUtils.isEmpty(beginDate)) {
                            beginDate = rs.getTimestamp("fbegindate");
                        }
                        Date endDate = rs.getTimestamp("fmoduleenddate");
                        if (ObjectUtils.isEmpty(endDate)) {
                            endDate = rs.getTimestamp("fenddate");
                        }
                        if (ObjectUtils.isEmpty(beginDate) || ObjectUtils.isEmpty(endDate)) {
                            continue;
                        }
                        map.put("moduleid", rs.getString("fmoduleid"));
                        map.put("begindate", beginDate);
                        map.put("enddate", endDate);
                        modules.add(map);
                    }
                }
                return modules;
            }
        });
        // Worked example for the ordering below: valid modules beginning on days 3 and 5, and
        // inactive ones beginning on days 1 and 8, come out as 3, 5, 8, 1. Validity uses strict
        // before and after, so a module ending exactly now counts as inactive.
        Date now = new Date();
        // 排序：当前有效的模块在前并按开始日期升序，其余按开始日期降序
        modules.sort((o1, o2) -> {
            try {
                Date beginDate1 = (Date)o1.get("begindate");
                Date endDate1 = (Date)o1.get("enddate");
                boolean isValid1 = beginDate1.before(now) && endDate1.after(now);
                Date beginDate2 = (Date)o2.get("begindate");
                Date endDate2 = (Date)o2.get("enddate");
                boolean isValid2 = beginDate2.before(now) && endDate2.after(now);
                if (isValid1 && isValid2) {
                    return beginDate1.before(beginDate2) ? -1 : 1;
                } else if (isValid1 && !isValid2) {
                    return -1;
                } else if (!isValid1 && isValid2) {
                    return 1;
                } else {
                    return beginDate1.after(beginDate2) ? -1 : 1;
                }
            } catch (Exception e) {
                return 1;
            }
        });
        // Rows are created in one batch between beginInit and endInit, and the entry is then
        // redrawn. The module id string is converted to a Long for the module field.
        if ((modules != null) && (!modules.isEmpty())) {
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter(new String[] {"module", "modulebegindate", "moduleenddate"});
            for (Map<String, Object> moduleMap : modules) {
                vs.addRow(new Object[] {Long.valueOf((String) moduleMap.get("moduleid")), moduleMap.get("begindate"),
                        moduleMap.get("enddate")});
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("modulesentry", vs);
            this.getModel().endInit();
            this.getView().updateView("modulesentry");
        }

        if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
            this.getModel().deleteEntryData("legalpersonentry");
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter(new String[] {"legalperson", "assignedcount", "usedcount"});
            // endInit and updateView run inside the result callback, after all allocation rows
            // have been read. Each row supplies the org id, the assigned number and the used
            // number.
            DB.query(DBRoute.basedata,
                    "select forgid,fassignednum,fusednum from t_lic_legalassign where fgroupid = " + licenseDetailId,
                    k -> {
                        while (k.next()) {
                            vs.addRow(
                                    new Object[] {k.getLong("forgid"), k.getLong("fassignednum"), k.getLong("fusednum")});
                        }
                        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("legalpersonentry", vs);
                        this.getModel().endInit();
                        this.getView().updateView("legalpersonentry");
                        return true;
                    });
        }
    }

    /**
     * Turns the list search into a DataSet filter stored under "searchFilters" in the cached
     * filter map, leaving the card filter untouched. Each QFilter becomes a parenthesized OR
     * expression, and these expressions are joined with AND. An empty search removes the stored
     * entry. If every QFilter yields an empty string, the map is left as it was.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 搜索支持按分组名称和分组简码搜索
        List<QFilter> qFilters = e.getQFilters();
        if (CollectionUtils.isEmpty(qFilters)) {
            // 若是点击精确查询回到无条件状态，先判断map中是否已经put了该filter,如有则先删除
            String filters = this.getView().getPageCache().get("filters");
            if (StringUtils.isNotEmpty(filters)) {
                Map<String, String> filterMap = (Map<String, String>)JSON.parseObject(filters, Map.class);
                filterMap.remove("searchFilters");
                this.getView().getPageCache().put("filters", JSON.toJSONString(filterMap));
            }
            return;
        }
        StringBuilder sqlFilter = new StringBuilder();
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        boolean isEmptyed = true;
        boolean isFirst = true;
        for (QFilter qFilter : qFilters) {
            if (isFirst) {
                isFirst = false;
            } else {
                sqlFilter.append(" and ");
            }
            String sql = parseSearchQFilter(qFilter, licenseGroup);
            if (StringUtils.isNotEmpty(sql)) {
                isEmptyed = false;
                sqlFilter.append(sql);
            }
        }
        if (!isEmptyed) {
            String filters = this.getView().getPageCache().get("filters");
            Map filterMap = null;
            if (StringUtils.isEmpty(filters)) {
                filterMap = new HashMap<>(10);
            } else {
                filterMap = JSON.parseObject(filters, Map.class);
            }
            filterMap.put("searchFilters", sqlFilter.toString());
            this.getView().getPageCache().put("filters", JSON.toJSONString(filterMap));
        }
    }

    /**
     * Expects the filter value as a comma-separated property list, then '#', then search terms
     * separated by the backspace character; a value without '#' yields "". Example:
     * "lic_licensedetail.group.name,lic_licensedetail.group.number#%ab%" gives the single term
     * "ab" and the result "(upper(groupname) like '%AB%'  or upper(groupnumber) like '%AB%' )".
     * When cached group names contain "ab", " or groupid in (...)" is added before the closing
     * parenthesis.
     */
    private String parseSearchQFilter(QFilter filter, Map<String, String> licenseGroup) {
        if (null == filter) {
            return "";
        }
        StringBuilder filterSql = new StringBuilder();
        String value = String.valueOf(filter.getValue());
        int splitLocation = value.indexOf('#');
        if (-1 == splitLocation) {
            return "";
        }
        String propertyStr = value.substring(0, value.indexOf('#'));
        String[] properties = propertyStr.split(",");
        String searchContentStr = value.substring(splitLocation + 1);
        String[] searchContent = searchContentStr.split("\b");
        boolean isSearchGroupName = false;
        for (String searchStr : searchContent) {
            // A term starting with '%' loses its first and last character, so "%ab%" becomes "ab";
            // the LIKE pattern adds its own wildcards.
            if ('%' == searchStr.charAt(0)) {
                searchStr = searchStr.substring(1, searchStr.length() - 1);
            }
            for (String property : properties) {
                filterSql.append(" or ");
                if ("lic_licensedetail.group.name".equals(property)) {
                    isSearchGroupName = true;
                    filterSql.append("upper(").append(GROUPNAME).append(')').append(" like '%")
                            .append(escapeLiteral(searchStr.toUpperCase())).append("%' ");
                } else if ("lic_licensedetail.group.number".equals(property)) {
                    filterSql.append("upper(").append(GROUPNUMBER).append(')').append(" like '%")
                            .append(escapeLiteral(searchStr.toUpperCase())).append("%' ");
                }
            }
        }
        // Group names shown in the list may come from LicenseGroupUtil rather than the query's
        // groupname column. Names in that map that match case-insensitively therefore add their
        // ids as an extra OR term.
        if (isSearchGroupName && !CollectionUtils.isEmpty(licenseGroup)) {
            Set<Long> groupIds = new HashSet<>(6);
            for (Map.Entry<String, String> group : licenseGroup.entrySet()) {
                String groupId = group.getKey();
                String groupName = group.getValue();
                for (String searchStr : searchContent) {
                    if ('%' == searchStr.charAt(0)) {
                        searchStr = searchStr.substring(1, searchStr.length() - 1);
                    }
                    // 模糊匹配 忽略大小写
                    if (org.apache.commons.lang3.StringUtils.containsIgnoreCase(groupName, searchStr)) {
                        groupIds.add(Long.parseLong(groupId));
                    }
                }
            }
            if (!groupIds.isEmpty()) {
                filterSql.append(" or ").append("groupid").append(" in (").append(getSqlListLong(groupIds))
                        .append(')');
            }
        }
        filterSql.append(')');
        // substring(4) drops the " or " written before the first term, and the leading '(' pairs
        // with the ')' appended above.
        return '(' + filterSql.substring(4);
    }

    /**
     * Doubles single quotes so a term stays inside its SQL string literal; for example, O'K
     * becomes O''K. A null term becomes an empty string.
     */
    private static String escapeLiteral(String text) {
        return text == null ? "" : text.replace("'", "''");
    }

    /**
     * Joins ids with commas, so {3, 7} gives "3,7". The order follows HashSet iteration, and an
     * empty set gives "".
     */
    private String getSqlListLong(Set<Long> groupIds) {
        if (CollectionUtils.isEmpty(groupIds)) {
            return "";
        }
        boolean first = true;
        StringBuilder sqlList = new StringBuilder();
        for (Long one : groupIds) {
            if (first) {
                first = false;
                sqlList.append(one);
            } else {
                sqlList.append(',').append(one);
            }
        }
        return sqlList.toString();
    }

    /**
     * Fills the license cards when the form's data is first created.
     */
    public void afterCreateNewData(EventObject e) {
        loadLicenseCard();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QFilter groupFilter = new QFilter("lic_licensedetail.group", "=", 252L);
        QFilter totalFilter = new QFilter("lic_licensedetail.totalcount", ">", 0);
        boolean exists = QueryServiceHelper.exists("lic_license", new QFilter[] {groupFilter, totalFilter});
        this.getView().setVisible(exists, "btnconfig");
        // 开启法人公司分配并且是平台管理员，才显示分配相关字段和页签
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        this.getView().setVisible(false, PRODNAME);
        long userId = RequestContext.get().getCurrUserId();
        if (!enableLegalPersonAssign || !PermissionServiceHelper.isAdminUser(userId, "10")) {
            this.getView().setVisible(false, LEGALASSIGNEDCOUNT, LEGALREMAINCOUNT, LEGALPERSONASSIGN, TABPAGE_ASSIGN);
        }

        // 部署模式为2或4时始终显示模块面板，否则按产品版本判断
        boolean isModuleVisible = true;
        int modeType = LicenseServiceHelper.getModeType();
        // Example: mode 1 with product version "3.5" hides the module panels, while "4.0" shows
        // them. A version that fails to parse is logged and leaves the panels visible.
        if (modeType != 2 && modeType != 4) {
            try {
                isModuleVisible = Float.parseFloat(LicenseServiceHelper.getProductVersion()) >= 4.0f;
            } catch (Exception exception) {
                logger.error("ProductVersion parse error.", exception);
            }
        }
        this.getView().setVisible(isModuleVisible, "detail_panel", "division_panel");
        if (!isModuleVisible) {
            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            splitcontainerap.changeFlexStatus(SplitDirection.right, true);
        }
        showMessage();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (null == operateKey || ((operationResult != null) && !operationResult.isSuccess())) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(currUserId);
        switch (operateKey) {
            case "formconfig":
                if (!isAdminUser) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无开发服务融合版表单配置权限。",
                            "LicenseDetailListPlugin_52", "bos-license-formplugin", new Object[0]));
                    return;
                }
                showConfigListForm();
                break;
            case "donothing":
                if (!isAdminUser) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无导出权限。",
                            "LicenseDetailListPlugin_53", "bos-license-formplugin", new Object[0]));
                    return;
                }
                exportExcel();
                break;
            case LEGALPERSONASSIGN:
                if (!isAdminUser) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非管理员，无法人公司配置权限。",
                            "LicenseDetailListPlugin_54", "bos-license-formplugin", new Object[0]));
                    return;
                }
                // Legal-person configuration needs exactly one selected row, whose primary key is
                // the group id, and the cached group's type must be "1". Any other case shows a
                // tip and stops.
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                if (selectedRows == null || selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一条许可分组数据。",
                            "LicenseDetailListPlugin_15", "bos-license-formplugin", new Object[0]));
                    break;
                }
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能对一条许可分组数据进行“法人公司配置”。",
                            "LicenseDetailListPlugin_16", "bos-license-formplugin", new Object[0]));
                    break;
                }
                ListSelectedRow row = selectedRows.get(0);
                Long licGroupId = (Long) row.getPrimaryKeyValue();
                DynamicObject group = LicenseCache.getGroupByID(licGroupId);
                String groupType = group.getString("type");
                if (!"1".equals(groupType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("特性许可不支持法人公司配置。",
                            "LicenseDetailListPlugin_17", "bos-license-formplugin", new Object[0]));
                    break;
                }

                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("lic_legalpersonassign");
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("licgroupid", licGroupId);
                // The "refresh" close callback makes closedCallBack reload the list once the
                // dialog closes.
                parameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
                this.getView().showForm(parameter);
                break;
            case "refresh":
                // Rebuilds the license cards and empties both side entries without touching the
                // list itself.
                loadLicenseCard();
                this.getModel().deleteEntryData("modulesentry");
                if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                    this.getModel().deleteEntryData("legalpersonentry");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds one card per license row, ordered by localized product name and then product
     * number, and reselects the card matching the cached detail id. If that license is no longer
     * among the rows, the card filter and cached id are removed and the list is refreshed without
     * them.
     */
    private void loadLicenseCard() {
        // Maps product id to display name from the lic_prod cache, using the current locale value
        // or, failing that, the English value. Products with neither value are left out.
        Map<String, String> productIdToName = new HashMap<>(16);
        Map<Object, DynamicObject> licProd =
                BusinessDataServiceHelper.loadFromCache("lic_prod", "productid,name", null);
        if (!CollectionUtils.isEmpty(licProd)) {
            for (Map.Entry<Object, DynamicObject> licProdInfo : licProd.entrySet()) {
                DynamicObject licProdDyn = licProdInfo.getValue();
                if (null == licProdDyn) {
                    continue;
                }
                ILocaleString name = licProdDyn.getLocaleString("name");
                if (null == name) {
                    continue;
                }
                String localeValue = name.getLocaleValue();
                if (StringUtils.isBlank(localeValue)) {
                    localeValue = name.getLocaleValue_en();
                }
                if (StringUtils.isBlank(localeValue)) {
                    continue;
                }
                productIdToName.put(licProdDyn.getString("productid"), localeValue);
            }
        }

        this.getModel().deleteEntryData("license");
        String detailId = this.getPageCache().get(DETAILID);
        // The product name join uses the request language, while the second join uses the JVM
        // default locale. The second join supplies defname as the fallback when the request
        // language has no name.
        String langName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        sql.append(
                "select g.fid, g.fproductno,g.fproductid ,pl.fname name ,pll.fname defname,g.factivedate,g.fexpdate,"
                        + "g.ftype,g.fname softwarename,g.fproductversion licenseversion");
        sql.append(" from t_lic_license g left outer join t_lic_isvprod p ");
        sql.append(" on p.fid = g.fprodid left outer join t_lic_isvprod_l pl on pl.fid = p.fid and ");
        sql.append(String.format(" pl.flocaleid  = '%s' ", langName));
        sql.append(" left outer join t_lic_isvprod_l pll on pll.fid = p.fid and ");
        sql.append(String.format(" pll.flocaleid  = '%s' ", Locale.getDefault().toString()));
        sql.append(" order by pl.fname,g.fproductno");
        Integer selectRow = DB.query(DBRoute.base, sql.toString(), rs -> {
            Integer selectCardRow = -1;
            while (rs.next()) {
                int row = getModel().createNewEntryRow("license");
                String id = rs.getString("fid");
                String productId = rs.getString("fproductid");
                String softWareName = productIdToName.get(productId);
                if (StringUtils.isBlank(softWareName)) {
                    softWareName = rs.getString("softwarename");
                }
                String licenseName = rs.getString("name");
                String licVersion = rs.getString("licenseversion");
                // Card name precedence: the lic_prod name, else the license software name. A
                // non-empty name is shown as is unless it matches one of the two fixed markers,
                // which show the localized platform name instead. Without a software name, the
                // request-language product name is used, then the default-locale name.
                if (StringUtils.isNotEmpty(softWareName)) {
                    if (softWareName.contains("kingdee eas nextcloud")
                            || softWareName.equals("kingdee cloud 5.0 for education")) {
                        licenseName = ResManager.loadKDString("金蝶云·苍穹", "LicenseDetailListPlugin_26",
                                "bos-license-formplugin", new Object[0]);
                    } else {
                        licenseName = softWareName;
                    }
                } else if (StringUtils.isEmpty(licenseName)) {
                    licenseName = rs.getString("defname");
                }
                this.getModel().setValue("license_name", licenseName, row);

                this.getModel().setValue("license_detail", id, row);
                // Remembers which new row holds the cached license so it can be reselected
                // afterwards; -1 means no row matched.
                if ((null != id) && id.equals(detailId)) {
                    selectCardRow = row;
                }
                this.getModel().setValue("licprodsn", rs.getString("fproductno"), row);
                Date endDate = rs.getDate("fexpdate");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // Shows "begin to end" as yyyy-MM-dd dates, or the localized "unlimited" text when
                // the expiry year is 2099 or later.
                if (calendar.get(Calendar.YEAR) < 2099) {
                    this.getModel().setValue("licprodtime",
                            DateUtils.formatDate(rs.getDate("factivedate"), "yyyy-MM-dd") + " "
                                    + ResManager.loadKDString("至", "LicenseDetailListPlugin_51",
                                            "bos-license-formplugin", new Object[0])
                                    + " " + DateUtils.formatDate(endDate, "yyyy-MM-dd"),
                            row);
                } else {
                    this.getModel().setValue("licprodtime", ResManager.loadKDString("不限",
                            "LicenseDetailListPlugin_20", "bos-license-formplugin", new Object[0]), row);
                }
                this.getModel().setValue("licensetype",
                        "1".equals(rs.getString("ftype")) ? ResManager.loadKDString("正式许可",
                                "LicenseDetailListPlugin_49", "bos-license-formplugin", new Object[0])
                                : ResManager.loadKDString("临时许可", "LicenseDetailListPlugin_50",
                                        "bos-license-formplugin", new Object[0]),
                        row);
                this.getModel().setValue("licversion", "V" + licVersion, row);
            }
            return selectCardRow;
        });
        this.getView().updateView("license");

        if (StringUtils.isNotEmpty(detailId)) {
            CardEntry licenseCard = this.getControl("license");
            licenseCard.selectCard(selectRow);
            // A cached license that no longer appears among the cards loses its filter entry and
            // its cached id, and the list is refreshed without them.
            if (selectRow.equals(-1)) {
                this.getPageCache().remove(DETAILID);
                String filters = this.getView().getPageCache().get("filters");
                if (StringUtils.isNotEmpty(filters)) {
                    Map filterMap = JSON.parseObject(filters, Map.class);
                    filterMap.remove(DETAILID);
                    this.getPageCache().put("filters", JSON.toJSONString(filterMap));
                }
                // 清除选中并刷新列表
                BillList billlistap = this.getControl("billlistap");
                billlistap.setClearSelection(true);
                billlistap.refresh();
            }
        }
    }

    /**
     * Builds one message that lists each over-allocated group as 【name】, joined by "、" (e.g.
     * 【A】、【B】), followed by the localized instruction to reallocate. Nothing is shown when the map
     * is empty.
     */
    private void showMessage() {
        if (CollectionUtils.isEmpty(legalIllegalData)) {
            return;
        }

        StringBuilder message = new StringBuilder();
        boolean isFirst = true;
        for (String groupName : legalIllegalData.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                message.append("、");
            }

            message.append("【").append(groupName).append("】");
        }
        message.append(ResManager.loadKDString("请重新分配各法人公司许可数量，以确保分配的总数不超过购买的许可数。",
                "LicenseDetailListPlugin_24", "bos-license-formplugin", new Object[0]));
        this.getView().showMessage(message.toString());
    }

    /**
     * Moves a date to 23:59:59 of the same day and keeps its milliseconds, so 08:15:30.250 becomes
     * 23:59:59.250. If setTime throws, for example on null, the error is logged and the calendar's
     * current time is returned instead.
     */
    private Date parseObject2EndDate(Date date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
        } catch (Exception e) {
            logger.error("日期转换异常", e);
        }
        return cal.getTime();
    }

}
