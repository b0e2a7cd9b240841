/*
 * Backs the user license page with two linked lists, a left list of license groups with their
 * counts and a right list of user-to-group assignment rows, plus tabs and an optional legal-person
 * company selector. Toolbar and tab actions assign users through a user picker, reassign, delete
 * assignments, sync or update the license, clear caches, export and open related reports or logs.
 * Each action runs a chain of permission, administrator and all-accounts checks first. The left
 * list's rows, counts and grey-row data come back as JSON under page-cache keys such as
 * "groupInfo", GROUPINFO_CURR, "keyAndBeginDate" and "colorColumn". When a key is missing, the
 * code refreshes the left list and reads it once more. setFilter rebuilds the right list from the
 * left selection, the current tab and the legal person. refreshView clears both selections,
 * refreshes both lists and recomputes the tab captions.
 */
package kd.bos.license.formplugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.ExportAllUserHelper;
import kd.bos.license.LocalCache.GrayFeatureLocalCache;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;
import kd.bos.license.LocalCache.UserIndexLocalCache;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.formplugin.dataprovider.LicenseGroupConsumeProvider;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.task.LicenseJobForm;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.model.AdminInfo;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.postgresql.util.PSQLException;

/**
 * 客户用户的许可管理对应的列表插件
 **/
public class UserLicenseGroupListPlugin extends AbstractListPlugin {
    /** 提示时间 */
    private static final int SHOWTIPSTIME = 3000;
    /** 分组信息列表 */
    private static final String GROUPINFO_LIST = "groupinfolist";
    /** 法人公司 */
    private static final String LEGALPERSON = "legalperson";
    /** 分组信息侧边栏组件 */
    private static final String FLEX_NAME = "flexpanelap4";
    /** 报表按钮 */
    private static final String LICENSEREPORT = "licensereport";

    /** 许可快照按钮 */
    private static final String LICENSESNAPSHOT = "licsnapshot";
    /**
     * Close-callback id given to the sync job form in showProgressForm; closedCallBack refreshes
     * the page and reports completion only when the job form returns data.
     */
    private static final String TASK_CLOSED_BACK = "task_closed_back";
    /** 页签面板 */
    private static final String TAB_AP = "tabap";
    /** 已用未用 */
    private static final String USED_UNUSED_TAB = "used_unused";
    /** 预警 */
    private static final String WARN_TAB = "warn";
    /** 重新分配 */
    private static final String RE_ASSIGN = "reassign";
    /** 页签过滤条件名 */
    private static final String TAB_FILTERSTR = "tabFilterStr";
    /** 分组总数 */
    private static final String GROUP_TOTAL = "group_total";
    /** 已使用 */
    private static final String GROUP_USED = "group_used";
    /**
     * Field key of a group's unsynced count; checkTotalAndRemainNumber subtracts it from the
     * total, and the left list's column listener removes the column with this key.
     */
    private static final String GROUP_UNSYNC = "group_unsync";
    /**
     * Field key of a group's warning count; it gets a tooltip in the left list and is one of the
     * cells greyed for rows that are not yet in effect.
     */
    private static final String GROUP_WARN = "group_warn";
    /**
     * Confirm-callback id for the grey-group warning on add; when the answer is Yes,
     * confirmCallBack opens the user picker.
     */
    private static final String SHOW_SELECTUSERF7_BACK = "confirm_showF7";
    /**
     * Confirm-callback id for the grey-group warning on reassign; when the answer is Yes,
     * confirmCallBack runs the reassignment.
     */
    private static final String CONFIRM_REASSIGN_BACK = "confirm_reassign";
    /**
     * Localized text loaded once per plugin instance, when it is created.
     */
    private String OVERGROUPTOTALCOUNT = ResManager.loadKDString("已经超过当前分组的最大许可数量。", "UserLicenseGroupListPlugin_0", "bos-license-formplugin", new Object[0]);
    /**
     * Title placed on every reassignment error entry and passed as the operation name to the
     * multi-result form.
     */
    private final String RE_ASSIGN_TITLE = ResManager.loadKDString("重新分配", "UserLicenseGroupListPlugin_87", "bos-license-formplugin", new Object[0]);
    /**
     * Message for a selected assignment row whose user id reads as 0 during reassignment.
     */
    private final String NO_USER = ResManager.loadKDString("此用户不存在", "UserLicenseGroupListPlugin_88", "bos-license-formplugin", new Object[0]);
    private final String RE_ASSIGN_SUCCESS = ResManager.loadKDString("重新分配成功。", "UserLicenseGroupListPlugin_89", "bos-license-formplugin", new Object[0]);
    /**
     * Appended to the all-success reassignment notice unless amount control that ignores time, or
     * high-availability mode, is on.
     */
    private final String RESULT_MESSAGE = ResManager.loadKDString("成功的，需点击“同步许可”按钮同步许可后生效。",
            "UserLicenseGroupListPlugin_90", "bos-form-metadata", new Object[0]);

    /** 日志 */
    private static Log logger = LogFactory.getLog(UserLicenseGroupListPlugin.class);
    /** 线程 */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("LIC_SYN_POOL", 5);
    /** 查询许可用到的字段 */
    private static final String SELECT_LICENSE_FIELDS = "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.remaincount";

    /** 树形userlicensegroup */
    public static final String TREEVIEW_USERLICENSEGROUP = "treeview";
    /** 确定 */
    public static final String OP_SUBMIT = "submit";
    /** 同步许可按钮 */
    public static final String OP_REGUSER = "btnreguser";
    /** 更新许可 */
    public static final String UPDATE_LICENSE = "updatelicense";
    /** 导出按钮 */
    public static final String OP_EXPORT = "exportuserlicense";
    /** 清除本地缓存按钮 */
    public static final String OP_CLEARCACHE = "clearcache";
    /** 同步许可日志 */
    public static final String OP_REGUSERLOG = "btnreguserlog";
    /**
     * Toolbar key that only refreshes both lists and the tab captions.
     */
    public static final String BTN_FRESH = "btnfresh";
    /**
     * Toolbar key for deletion; the click only asks for confirmation, and the rows are deleted in
     * confirmCallBack.
     */
    public static final String BTN_DELETE = "btndelete";
    /**
     * Control key of the right-hand assignment list; getSelectedRowIds, refreshBilllist and
     * refreshView all work on it.
     */
    private static final String LIC_LIST = "billlistap";
    /** 增加 */
    public static final String OP_ADDNEW = "btnaddnew";
    /**
     * Opens the assignment log list in a new main tab.
     */
    private static final String BTN_LICASSIGNLOG = "btnlicassignlog";
    /**
     * Has the same value as LICENSESNAPSHOT; the switch uses this constant, while visibility code
     * uses the other.
     */
    private static final String BTN_LICSNAPSHOT = "licsnapshot";
    /**
     * Entity of the assignment rows; it is also the form id against which hasRight checks
     * permission items.
     */
    public static final String LIC_USERLICENSEGROUP = "lic_userlicensegroup";
    /**
     * Close-callback id of the user picker; closedCallBack checks the rights again before it saves
     * the picked users.
     */
    public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
    /**
     * Close-callback id of the modal update-license form; closing it refreshes the page.
     */
    public static final String CLOSE_UPDATELICENSE = "close_updatelicense";
    /**
     * Close-callback id that closedCallBack handles the same way as CLOSE_UPDATELICENSE, by
     * refreshing.
     */
    public static final String REFRESHCALLBACK = "refreshCallBack";
    /**
     * Permission item checked before a license sync; hasRight reports a denial to the user itself.
     */
    public static final String REGUSERPERM = "/=HRYOD/F55R";
    /** 更新许可权限项 */
    private static final String PERMITEM_UPDATELIC = "3FI6562GTYVY";
    /**
     * Permission item for deletion; it is checked on the button click and again in
     * deleteUserLicenseGroup, because the confirm dialog lies between the two.
     */
    private static final String PERMITEM_DELETEUSERLIC = "3FI508KD4J99";
    /** 分配用户许可分配权限项 */
    private static final String PERMITEM_ASSIGNUSER = "3FI4Z1YAOUCB";
    /** 用户许可导出 */
    private static final String PERMITEM_EXPORT = "4730fc9f000004ae";
    /**
     * Status column and control; it stays visible in high-availability mode or on public cloud,
     * and is removed otherwise.
     */
    private static final String PROP_STATUS = "status";
    /**
     * Sync-status property; setFilter splits the tabs by its values, and the hyperlink handler
     * reads it to decide whether to explain an error.
     */
    private static final String PROP_SYNCSTATUS = "syncstatus";
    public static final String SYNCSTATUS = "2";
    /** 删除用户许可许可弹窗确定回调 */
    private static final String DELETEUSERLIC_CONFIRMCALLBACK = "deleteUserLic";
    /** 许可分配明细 */
    private static final String ENTITY_LICENSE_SYNC_DETAIL_LIST = "lic_licensesyncdetaillist";
    /** 许可分配明细 */
    private static final String ENTITY_LICENSE_SYNC_DETAIL = "lic_licensesyncdetail";
    /** 许可同步日志 */
    private static final String ENTITY_LICENSE_SYNC_LOG = "lic_licensesynclog";
    /** 许可快照 */
    private static final String ENTITY_LICENSE_SNAPSHOT = "lic_snapshot";
    /** 分组 */
    private static final String ENTITY_GROUP = "groupinfolist";
    /**
     * Page-cache key whose JSON maps each group id string to a list of counts for the current data
     * center, in the order used, unsynced, warning.
     */
    private static final String GROUPINFO_CURR = "groupInfoCurrDC";

    /**
     * Maps a group id string to a display name; initialize loads it and checkGreyGroup reloads it
     * when null. The list data provider uses it to overwrite group names, and a null map leaves
     * them unchanged.
     */
    private Map<String, String> licenseGroup;


    /**
     * Registers the left list's provider, column and bind listeners before the group names are
     * loaded, so those listeners are in place when the list first builds.
     */
    @Override
    public void initialize() {
        super.initialize();
        buildLicenseUserStatusList();
        //初始化所有分组信息
        licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
    }

    /**
     * Dispatches the sync task as a realtime background job through LicenseJobForm; closing that
     * job form comes back through TASK_CLOSED_BACK.
     */
    private void showProgressForm() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("同步许可", "UserLicenseGroupListPlugin_79", "bos-license-formplugin", new Object[0]));
        // A random UUID makes each dispatch a separate job, even when the user clicks several
        // times.
        String jobId = UUID.randomUUID().toString();
        jobInfo.setId(jobId);
        jobInfo.setTaskClassname("kd.bos.license.task.SyncLicenseTask");
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSED_BACK);
        LicenseJobForm.dispatch(jobInfo, getView(), closeCallBack);
    }

    /**
     * 监听工具栏按钮点击事件
     *
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar clicks by item key. The key is lowercased with the English locale
        // before the switch, so a case label only matches if it is written in lowercase. Every
        // branch that changes data or opens an admin-only view runs its gates in order (hasRight,
        // then the administrator check, then, where present, checkAllAccountAvailable), and each
        // gate shows its own message before the branch returns.
        String itemkey = evt.getItemKey();
        super.itemClick(evt);
        // These flags are read once per click; only the add-new branch passes them on, to the user
        // picker.
        long userId = RequestContext.get().getCurrUserId();
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        boolean available = true;
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            // Sync needs the REGUSERPERM item and an administrator. Unlike update and add, it
            // skips the all-accounts check before running the same executeLicenseSyn path.
            case OP_REGUSER:
                if (!hasRight(REGUSERPERM)) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(userId)) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无同步许可权限。", "UserLicenseGroupListPlugin_107", "bos-license-formplugin", new Object[0]));
                    return;
                }
                executeLicenseSyn();
                break;
            // Assigning users passes through several gates: rights, administrator, all data
            // centers available, the legal person (when enabled), a group selection, remaining
            // capacity, and finally a warning for groups not yet in effect.
            case OP_ADDNEW:
                if (!hasRight(PERMITEM_ASSIGNUSER)) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(userId)) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无分配用户许可权限。", "UserLicenseGroupListPlugin_53", "bos-license-formplugin", new Object[0]));
                    return;
                }
                // checkAllAccountAvailable already shows its own error; here only its boolean is
                // used to stop.
                available = checkAllAccountAvailable();
                if (!available) {
                    return;
                }
                boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
                if (enableLegalPersonAssign) {
                    List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(userId);
                    String legalPersonId = getLegalpersonId();
                    // "0" is the "all" combo item that top administrators see, so it cannot be
                    // used as an assignment target, the same as a blank value.
                    if ("0".equals(legalPersonId) || StringUtils.isBlank(legalPersonId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择法人公司。", "UserLicenseGroupListPlugin_41", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                        return;
                    }
                    // Safe to parse here because a blank or "0" id returned above; the admin's
                    // chargeable org list must contain the chosen legal person.
                    if (null == adminChargeOrg || !adminChargeOrg.contains(Long.parseLong(legalPersonId))) {
                        getView().showTipNotification(ResManager.loadKDString("该管理员无当前“法人公司”的管辖权限。", "UserLicenseGroupListPlugin_76", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                        return;
                    }
                }
                // Keys are the selected group ids as strings, values the cached group info; groups
                // missing from the cache are dropped with a warning.
                Map<String, Map<String, String>> selectIds = getLeftListSelectDynObjs();
                if (CollectionUtils.isEmpty(selectIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择许可分组。", "UserLicenseGroupListPlugin_42", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                    return;
                }
                // On failure the over-capacity group names have already been shown as a tip.
                if (!checkTotalAndRemainNumber(selectIds.values())) {
                    return;
                }
                // Holds the selected groups found in the "keyAndBeginDate" cache, keyed by group
                // name with the start date as value. The warning tells the admin that assigned
                // users only take effect after the lease begins. After a Yes, confirmCallBack
                // reads the selection again before it opens the picker.
                Map<String, String> greyRows = checkGreyRow(selectIds);
                if (!CollectionUtils.isEmpty(greyRows)) {
                    StringBuilder message = new StringBuilder();
                    for (Map.Entry<String, String> greyRow : greyRows.entrySet()) {
                        String key = greyRow.getKey();
                        String value = greyRow.getValue();
                        message.append(String.format(ResManager.loadKDString("%1$s开始日期为%2$s，其中分配的用户需租赁开始后才生效。\r\n",
                                "UserLicenseGroupListPlugin_102", "bos-license-formplugin", new Object[0]), key, value));
                    }
                    getView().showConfirm(message.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SHOW_SELECTUSERF7_BACK));
                } else {
                    // Boolean.parseBoolean gives false for null or any value other than "true", so
                    // an unknown deployment type counts as not public cloud.
                    showUserF7TreeList(selectIds.keySet(), highAvailabilityMode, isCtrlAmount, Boolean.parseBoolean(pubTenantType));
                }
                break;
            case OP_REGUSERLOG:
                showDynamicForm(ENTITY_LICENSE_SYNC_LOG, null, null, ShowType.MainNewTabPage);
                break;
            // Clears the circuit breaker first, then every local and shared license cache, reloads
            // the controlled groups, and finally evicts whole entity caches, so later reads
            // rebuild from the database.
            case OP_CLEARCACHE:
                // 断路器
                LicenseCache.clearCircuitBreakerCache();
                // 清缓存
                LicenseGroupLocalCache.clear();
                LicenseModuleLocalCache.clear();
                UserIndexLocalCache.clear();
                LicenseCache.clearLicUpdateCache();
                LicenseCache.reloadCtrlGroup();
                LicenseGrayCache.clearAllCache();
                GrayFeatureLocalCache.clear();
                LicenseCache.clearCache4Group();
                LicenseCache.clearCache4AvailableApp();
                // lic_license集合
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license"));
                cacheManager.removeByDt();

                // The entity type is taken from a newly created dynamic object, so only the type's
                // metadata is used.
                DataEntityCacheManager cache = new DataEntityCacheManager(BusinessDataServiceHelper.newDynamicObject(LIC_USERLICENSEGROUP).getDataEntityType());
                cache.removeByDt();

                // 清除t_sec_user缓存
                try (DataSet userRows = DB.queryDataSet("selectUserId", DBRoute.base,
                        "select distinct fuserid userId from t_lic_userlicensegroup;")) {
                    // Collects every user that holds at least one assignment, and evicts exactly
                    // those users from the t_sec_user cache.
                    Set<Object> userIds = new HashSet<>(16);
                    while (userRows.hasNext()) {
                        Row row = userRows.next();
                        userIds.add(row.getLong("userId"));
                    }
                    if (!CollectionUtils.isEmpty(userIds)) {
                        DataEntityCacheManager userCache = new DataEntityCacheManager("t_sec_user");
                        userCache.removeByPrimaryKey(userIds.toArray());
                    }
                } catch (Exception e) {
                    logger.error("clear t_sec_user cache error.", e);
                }
                break;
            // Deletion checks rights, accounts and per-user management scope here, but removes
            // nothing; the actual delete runs in confirmCallBack on the Yes answer.
            case BTN_DELETE:
                if (!hasRight(PERMITEM_DELETEUSERLIC)) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无删除用户许可权限。", "UserLicenseGroupListPlugin_54", "bos-license-formplugin", new Object[0]));
                    return;
                }
                available = checkAllAccountAvailable();
                if (!available) {
                    return;
                }
                List<Long> ids = getSelectedRowIds();
                if (ids == null || ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的用户。", "UserLicenseGroupListPlugin_60", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                    return;
                }
                // Returns the names of selected users outside this admin's management scope; an
                // empty list means every selected row may be deleted.
                List<String> userNames = checkDeleteUserRight(ids);
                if (userNames == null || userNames.isEmpty()) {
                    getView().showConfirm(ResManager.loadKDString("删除后用户将无法使用相关功能，确定删除吗？", "UserLicenseGroupListPlugin_44", "bos-license-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEUSERLIC_CONFIRMCALLBACK));
                } else {
                    StringBuilder msg = new StringBuilder();
                    // With five or more names, only the first five are shown, for example
                    // "[n1,n2,n3,n4,n5]"; fewer are printed with List.toString, for example "[n1,
                    // n2]".
                    if (userNames.size() >= 5) {
                        msg.append('[').append(userNames.get(0)).append(',').append(userNames.get(1)).append(',').append(userNames.get(2))
                                .append(',').append(userNames.get(3)).append(',').append(userNames.get(4)).append(']');
                        getView().showTipNotification(String.format(ResManager.loadKDString("无%1$s等用户管理权，删除失败", "UserLicenseGroupListPlugin_9", "bos-license-formplugin", new Object[0]), msg), SHOWTIPSTIME);
                    } else {
                        msg.append(userNames);
                        getView().showTipNotification(String.format(ResManager.loadKDString("无%1$s用户管理权，删除失败", "UserLicenseGroupListPlugin_10", "bos-license-formplugin", new Object[0]), msg), SHOWTIPSTIME);
                    }
                }
                break;
            case BTN_FRESH:
                refreshView();
                break;
            // The report page id is "licensereport-" plus this page's id. When that page is
            // already open it is activated instead of opened twice.
            case LICENSEREPORT:
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无许可报表权限。", "UserLicenseGroupListPlugin_101", "bos-license-formplugin", new Object[0]));
                    return;
                }
                ReportShowParameter rsp = new ReportShowParameter();
                String pageId = LICENSEREPORT + "-" + getView().getPageId();
                rsp.setPageId(pageId);
                IFormView fv = getView().getView(pageId);
                if (fv != null) {
                    fv.activate();
                    getView().sendFormAction(fv);
                } else {
                    rsp.setFormId("lic_licensereport");
                    rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(rsp);
                }
                break;
            case BTN_LICASSIGNLOG:
                showDynamicForm("lic_assignlog", null, null, ShowType.MainNewTabPage);
                break;
            case BTN_LICSNAPSHOT:
                showDynamicForm("lic_snapshot", null, null, ShowType.MainNewTabPage);
                break;
            // Update runs the same executeLicenseSyn path as sync, but behind its own permission
            // item and with the all-accounts check.
            case UPDATE_LICENSE:
                if (!hasRight(PERMITEM_UPDATELIC)) {
                    return;
                }

                if (!PermissionServiceHelper.isAdminUser(userId)) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无更新许可权限。", "UserLicenseGroupListPlugin_55", "bos-license-formplugin", new Object[0]));
                    return;
                }
                available = checkAllAccountAvailable();
                if (!available) {
                    return;
                }
                executeLicenseSyn();
                break;
            // Export needs the export permission item and an administrator; any exception is
            // logged and shown as a generic failure notice.
            case OP_EXPORT:
                if (!hasRight(PERMITEM_EXPORT)) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(userId)) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无导出权限。", "UserLicenseGroupListPlugin_78", "bos-license-formplugin", new Object[0]));
                    return;
                }
                try {
                    LocalDate now = LocalDate.now();
                    StringBuilder fileName = new StringBuilder();
                    fileName.append(ResManager.loadKDString("导出列表_用户许可分组_", "UserLicenseGroupListPlugin_1", "bos-license-formplugin", new Object[0]));
                    // Month and day, two digits each; on June 5 the name ends with "0605.xlsx".
                    fileName.append(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
                    fileName.append(".xlsx");

                    // 设置导出用户数据
                    ExportAllUserHelper exportAllUserHelper = new ExportAllUserHelper(fileName.toString());
                    // 导出用户
                    String url = exportAllUserHelper.execute(LicenseServiceHelper.getCloudUserInfo());
                    IClientViewProxy service = getView().getService(IClientViewProxy.class);
                    // The client is told to download the URL that the export helper returned, with
                    // "&a=t" added.
                    service.addAction("download", url + "&a=t");
                } catch (Exception e) {
                    logger.error("UserLicenseGroupListPlugin.itemClick : e = " + e);
                    getView().showErrorNotification(ResManager.loadKDString("导出失败。", "UserLicenseGroupListPlugin_111", "bos-license-formplugin", new Object[0]));
                }
            default:
                break;
        }
    }

    /**
     * Builds a map of group display name to start date for the groups of the right list's selected
     * rows, using the "keyAndBeginDate" page cache. It returns an empty map when that cache is
     * empty. Rows of the same group collapse into one entry, because the map is keyed by name.
     */
    private Map<String, String> checkGreyGroup() {
        List<Long> selectedRowIds = getSelectedRowIds();
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", selectedRowIds);
        // Reloads the names when the field is null, so the lookup below never runs against a
        // missing map.
        if (licenseGroup == null) {
            licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        }
        String greyColumnJson = getPageCache().get("keyAndBeginDate");
        if (StringUtils.isEmpty(greyColumnJson)) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>(16);
        Map<String, String> greyColumn = (Map<String, String>) SerializationUtils.fromJsonString(greyColumnJson, Map.class);
        DynamicObject[] load = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "group", qFilters);
        if (null != load && load.length > 0) {
            for (DynamicObject userLicenseGroups : load) {
                String groupId = userLicenseGroups.getString("group.id");
                String groupName = userLicenseGroups.getString("group.name");
                String name = licenseGroup.get(groupId);
                if (greyColumn.containsKey(groupId)) {
                    // Prefers this plugin's cached group name and falls back to the name on the
                    // loaded group when the cache has none.
                    result.put((null == name ? groupName : name), greyColumn.get(groupId));
                }
            }
        }
        return result;
    }

    /**
     * @param selectDys 选中的分组信息
     * @see #getLeftListSelectDynObjs()
     */
    private Map<String, String> checkGreyRow(Map<String, Map<String, String>> selectDys) {
        // Works like checkGreyGroup but for the left list's selection: the key is the group id,
        // and the display name comes from the "group_name" entry of the cached group info.
        if (CollectionUtils.isEmpty(selectDys)) {
            return Collections.emptyMap();
        }
        String greyColumnJson = getPageCache().get("keyAndBeginDate");
        if (StringUtils.isEmpty(greyColumnJson)) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>(16);
        Map<String, String> greyColumn = (Map<String, String>) SerializationUtils.fromJsonString(greyColumnJson, Map.class);
        for (Map.Entry<String, Map<String, String>> selectDy : selectDys.entrySet()) {
            String key = selectDy.getKey();
            if (greyColumn.containsKey(key)) {
                Map<String, String> values = selectDy.getValue();
                if (!CollectionUtils.isEmpty(values)) {
                    result.put(values.get("group_name"), greyColumn.get(key));
                }
            }
        }
        return result;
    }

    /**
     * @return groupId 与当前数据中心的计数（已使用、未同步、异常）
     */
    private Map<String, List<Integer>> getCurrDataCenterCount() {
        // Reads the per-group counts for the current data center. On a missing or literal "null"
        // JSON value it refreshes the left list once and reads again. If the value is still absent
        // it returns an empty map, which callers treat as all counts zero.
        String groupInfoJson = getPageCache().get(GROUPINFO_CURR);
        if (StringUtils.isEmpty(groupInfoJson) || "null".equalsIgnoreCase(groupInfoJson)) {
            BillList billList = getView().getControl(GROUPINFO_LIST);
            billList.refreshData();
            groupInfoJson = getPageCache().get(GROUPINFO_CURR);
            if (StringUtils.isEmpty(groupInfoJson) || "null".equalsIgnoreCase(groupInfoJson)) {
                return Collections.emptyMap();
            }
        }
        return (Map<String, List<Integer>>) SerializationUtils.fromJsonString(groupInfoJson, Map.class);
    }

    /**
     * 获取左侧选中的动态实体。
     *
     * @return Map&lt;key:group,key:(group_name,group_total)&gt;
     */
    private Map<String, Map<String, String>> getLeftListSelectDynObjs() {
        // Matches each primary key selected in the left list with its cached group info. Selected
        // groups without cached info are logged and left out, so the result can be smaller than
        // the selection, and it is empty when nothing is selected.
        Object[] rowKeys = getSelectKey();
        Map<String, Map<String, String>> result = new HashMap<>(16);
        Map<String, Map<String, String>> groupInfoMap = getAllGroupInfos();
        if (null != rowKeys) {
            for (Object rowKey : rowKeys) {
                String groupId = String.valueOf(rowKey);
                Map<String, String> groupInfo = groupInfoMap.get(groupId);
                if (null == groupInfo) {
                    logger.warn("存在许可分组（" + groupId + "）缓存未命中列表。");
                } else {
                    result.put(groupId, groupInfo);
                }
            }
        }

        return result;
    }

    /**
     * @return groupId
     */
    private Object[] getSelectKey() {
        // Returns null, not an empty array, when nothing is selected; getTabCount and
        // getLeftListSelectDynObjs test for null.
        BillList billList = getView().getControl(GROUPINFO_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (null != selectedRows && !selectedRows.isEmpty()) {
            return selectedRows.getPrimaryKeyValues();
        } else {
            return null;
        }
    }

    /**
     * @return Map&lt;key:group,key:(group_name,group_total)&gt;
     */
    private Map<String, Map<String, String>> getAllGroupInfos() {
        // Each value holds string entries such as "id", "group_name", "group_total", "group_used"
        // and "group_unsync". It uses the same refresh-once fallback as getCurrDataCenterCount.
        String groupInfoJson = getPageCache().get("groupInfo");
        if (StringUtils.isEmpty(groupInfoJson) || "null".equalsIgnoreCase(groupInfoJson)) {
            BillList billList = getView().getControl(GROUPINFO_LIST);
            billList.refreshData();
            groupInfoJson = getPageCache().get("groupInfo");
            if (StringUtils.isEmpty(groupInfoJson) || "null".equalsIgnoreCase(groupInfoJson)) {
                return Collections.emptyMap();
            }
        }
        return (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(groupInfoJson, Map.class);
    }

    /**
     * 校验许可分组的剩余量。
     *
     * @param selectGroupInfos 选中的分组信息
     * @return true:通过校验,可以进行分配
     */
    private boolean checkTotalAndRemainNumber(Collection<Map<String, String>> selectGroupInfos) {
        // An empty selection passes. Groups that fail are collected by name and reported together
        // in one tip.
        if (CollectionUtils.isEmpty(selectGroupInfos)) {
            return true;
        }
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String tenantId = RequestContext.get().getTenantId();
        boolean isMultipleAccount = false;
        // More than one account under the tenant counts as multiple data centers. A blank tenant
        // id or a single account leaves the flag false.
        if (StringUtils.isNotEmpty(tenantId)) {
            List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
            if (!CollectionUtils.isEmpty(accounts) && accounts.size() > 1) {
                isMultipleAccount = true;
            }
        }
        Set<Long> groupIds = new HashSet<>(16);
        Set<String> failGroupNames = new HashSet<>(16);
        Map<Long, String> groupNames = new HashMap<>(16);
        // With high availability, no amount control and several accounts, the capacity check is
        // skipped entirely.
        if (highAvailabilityMode && !isCtrlAmount && isMultipleAccount) {
            return true;
        }
        for (Map<String, String> groupInfo : selectGroupInfos) {
            String groupTotal = groupInfo.get(GROUP_TOTAL);
            String groupUnsync = groupInfo.get(GROUP_UNSYNC);
            String groupUsed = groupInfo.get(GROUP_USED);
            // Remaining capacity is total minus unsynced minus used; for example 10 - 2 - 8 = 0,
            // so the group fails. All three values must be integer strings, or parsing throws.
            if ((Integer.parseInt(groupTotal) - Integer.parseInt(groupUnsync) - Integer.parseInt(groupUsed)) <= 0) {
                failGroupNames.add(groupInfo.get("group_name"));
            } else {
                // Only groups with capacity left keep their id, for the legal-person check below;
                // groupNames lets that check report a failure by name.
                long id = Long.parseLong(String.valueOf(groupInfo.get("id")));
                groupNames.put(id, groupInfo.get("group_name"));
                groupIds.add(id);
            }
        }
        // 根据法人分配单检验
        if (enableLegalPersonAssign) {
            String legalPersonId = getLegalpersonId();
            // The add-new path rejects a blank or "0" legal person before this call, so the id
            // parses.
            Map<Long, Integer> groupReCount = UserLicenseGroupUtil.getGroupReCount(groupIds, Long.parseLong(legalPersonId));
            for (Map.Entry<Long, Integer> groupRemainCount : groupReCount.entrySet()) {
                Long groupId = groupRemainCount.getKey();
                Integer count = groupRemainCount.getValue();
                if (null == count || count <= 0) {
                    failGroupNames.add(groupNames.get(groupId));
                }
            }
        }
        if (!CollectionUtils.isEmpty(failGroupNames)) {
            StringBuilder message = new StringBuilder();
            for (String failGroupName : failGroupNames) {
                message.append(failGroupName).append("， ");
            }
            // Cuts off the trailing separator; for names A and B the text becomes "A， B". The
            // order follows the HashSet, not the selection.
            message.delete(message.lastIndexOf("， "), message.length());
            getView().showTipNotification(ResManager.loadKDString("已经超过%s的最大许可数量。", "UserLicenseGroupListPlugin_91", "bos-license-formplugin", new Object[]{ message.toString() }), SHOWTIPSTIME);
            return false;
        }
        return true;
    }

    /**
     * 获取右侧列表选中行的主键。
     *
     * @return the List
     */
    private List<Long> getSelectedRowIds() {
        // Returns an empty list, never null, when no right-hand row is selected. Every primary key
        // is cast to Long.
        BillList billList = getView().getControl(LIC_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            logger.info("删除操作未选中数据");
            return new ArrayList<>(0);
        }

        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            Long userLicenseGroupId = (Long) row.getPrimaryKeyValue();
            ids.add(userLicenseGroupId);
        }
        return ids;
    }

    /**
     * Runs the action behind each confirm dialog only on a Yes result, reading the list selection
     * again at that moment rather than reusing the one from the click.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (DELETEUSERLIC_CONFIRMCALLBACK.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                List<Long> ids = getSelectedRowIds();
                deleteUserLicenseGroup(ids);
            }
        } else if (SHOW_SELECTUSERF7_BACK.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                showUserF7TreeList(getLeftListSelectDynObjs().keySet(), LicenseUtil.isHighAvailabilityMode(), LicenseCache.isCtrlAmount(), Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()));
            }
        } else if (CONFIRM_REASSIGN_BACK.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                showOperationResult();
            }
        }
    }


    /**
     * 同步许可
     */
    private void executeLicenseSyn() {
        // Runs the sync task on the five-thread pool with the current request context, and blocks
        // on future.get until the task has finished. Any exception, including one thrown inside
        // the task, resets the sync progress and shows a failure confirm.
        try {
            String uploadRegUserProgress = LicenseCache.getUploadRegUserProgress();
            SyncLicenseProgressInfo syncProgress = new SyncLicenseProgressInfo();
            if (uploadRegUserProgress != null) {
                syncProgress = SerializationUtils.fromJsonString(uploadRegUserProgress, SyncLicenseProgressInfo.class);
            }

            String pubTenantType = LicenseServiceHelper.getPubTenantType();
            // A blank deployment type is only logged; the sync still goes ahead with the default
            // path.
            if (StringUtils.isBlank(pubTenantType)) {
                LicenseServiceHelper.addLog(ResManager.loadKDString("判断是否是公有云", "UserLicenseGroupListPlugin_31", "bos-license-formplugin", new Object[0]),
                        ResManager.loadKDString("MC环境部署方式获取失败，将自动采用默认许可同步方式。",
                                "UserLicenseGroupListPlugin_36", "bos-license-formplugin", new Object[0]));
            }

            boolean isHighAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
            Future<Map<String, Object>> future = THREAD_POOL.submit(getLicenseSynTask(), RequestContext.get());
            Map<String, Object> updateResult = future.get();
            Object success = updateResult.get("success");
            boolean isSuccess = success != null && Boolean.parseBoolean(success.toString());
            // The update-confirmation form opens only when the trial succeeded, the mode is high
            // availability, the task did not apply the change itself (no "isTest" key) and an
            // update window is still needed. In every other case the lists are refreshed.
            if (isSuccess && isHighAvailabilityMode && !updateResult.containsKey("isTest")
                    && LicenseUpdateUtil.isNeedShowUpdateWindows()) {
                showUpdateLicenseForm();
            } else {
                refreshView();
            }
        } catch (Exception e) {
            resetProcessMax();
            logger.error("同步许可发生异常," + e.getMessage(), e);
            getView().showConfirm(ResManager.loadKDString("同步许可失败，请联系管理员", "UserLicenseGroupListPlugin_27", "bos-license-formplugin", new Object[0]), MessageBoxOptions.OK);
        }
    }

    private void showUpdateLicenseForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_updatelicense");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, CLOSE_UPDATELICENSE));
        getView().showForm(parameter);
    }

    /**
     * 创建任务
     */
    private Callable<Map<String, Object>> getLicenseSynTask() {
        // Runs a trial sync in a new transaction. A trial with no major change is applied at once,
        // while one that needs confirmation is left in the trial store for the update form. On an
        // exception it logs, shows the message and rolls the transaction back, and the handle is
        // always closed.
        return () -> {
            // Only the fallback for the exception path; the service result replaces this map.
            Map<String, Object> result = new HashMap<>(1);
            TXHandle h = TX.requiresNew("getLicenseSynTask");
            try {
                // 先以试算方式同步
                boolean isTest = true;
                ILicenseService service = ServiceFactory.getService(ILicenseService.class);
                result = service.syncUserGroup(isTest);
                Object success = result.get("success");
                // String.valueOf turns a missing value into "null", so only an explicit "true"
                // stops the trial-store preparation below.
                String endNow = String.valueOf(result.get("endNow"));
                boolean isSuccess = success != null && Boolean.parseBoolean(success.toString());
                logger.info("试算结果：" + isSuccess);
                // Unless the service said to end now, a trial cache is generated and the current
                // snapshot is copied into the trial collections, so there is something to compare
                // or apply.
                if (!"true".equals(endNow)) {
                    // 生成试算表的redis
                    LicenseCache.generateTrialRedisMap();
                    // 将当前的集合快照存入试算的集合
                    LicenseUpdateUtil.restoreSnapAllAccount();
                }

                // 无需弹出更新确认窗口时直接更新到环境
                if (isSuccess && !LicenseUpdateUtil.isNeedShowUpdateWindows()) {
                    logger.info("此次更新没有重大变化，直接更新到环境");
                    isTest = false;
                    // The comp-error data from the trial result is passed along. A failed restore
                    // turns the whole result into a failure, and "isTest" is then never set.
                    if (!LicenseSnapshotEngine.restoreTrial((List) result.get("updateLicComErrData"), false)) {
                        result.put("success", false);
                        isSuccess = false;
                        getView().showErrorNotification(
                                ResManager.loadKDString("更新许可异常", "UserLicenseGroupListPlugin_109",
                                        "bos-license-formplugin", new Object[0]));
                    } else {
                        result.put("isTest", false);
                    }
                    // 清試算表
                    LicenseUpdateUtil.clearTrialTable();
                    // 清redis试算表的缓存
                    LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(),
                            RequestContext.get().getAccountId());
                } else if (!isSuccess) {
                    // The error text is taken from the first non-null of "errorMsg",
                    // "exceptionGroupMsg" and "msg", then logged and shown.
                    Object message = result.get("errorMsg");
                    if (null == message) {
                        message = result.get("exceptionGroupMsg");
                    }
                    if (null == message) {
                        message = result.get("msg");
                    }
                    LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可异常", "UserLicenseGroupListPlugin_109", "bos-license-formplugin", new Object[0]), String.valueOf(message));
                    getView().showConfirm(String.format(ResManager.loadKDString("更新许可异常：%1$s", "UserLicenseGroupListPlugin_110",
                            "bos-license-formplugin", new Object[0]), message), MessageBoxOptions.OK);
                    return result;
                }

                // 有变更提醒的做完后面的动作在修改环境
                if (isTest) {
                    return result;
                }

                if (isSuccess) {
                    // 将试算过期通知去掉
                    LicenseExpireUtil.updateExpireNoticeStatus();
                    getView().showSuccessNotification(ResManager.loadKDString("更新许可成功。", "UserLicenseGroupListPlugin_56", "bos-license-formplugin", new Object[0]));
                }
            } catch (Exception e) {
                String message = e.getMessage();
                LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可异常",
                        "UserLicenseGroupListPlugin_109", "bos-license-formplugin", new Object[0]), message);
                getView().showConfirm(String.format(ResManager.loadKDString("更新许可异常：%1$s", "UserLicenseGroupListPlugin_110",
                        "bos-license-formplugin", new Object[0]), message), MessageBoxOptions.OK);
                h.markRollback();
            } finally {
                h.close();
            }
            return result;
        };
    }

    /**
     * 用户同步失败后，需要重置同步日志的进度条
     */
    private void resetProcessMax() {
        // Does nothing when no progress is cached. Otherwise it writes the progress back with the
        // leading flag and the last two flags set to false, keeping the synced count, the total
        // and the update and download results.
        String regUserProgress = LicenseCache.getUploadRegUserProgress();
        if (regUserProgress == null) {
            return;
        }
        SyncLicenseProgressInfo licenseProgress = SerializationUtils.fromJsonString(regUserProgress, SyncLicenseProgressInfo.class);
        LicenseServiceHelper.updateUploadRegUserProgress(false, licenseProgress.getHasSyncNum(), licenseProgress.getSyncTotal(),
                licenseProgress.isUpdateSuccess(), licenseProgress.isDownloadSuccess(), false, false);
    }

    /**
     * Check delete user right.
     *
     * @param ids lic_userlicensegroup#id
     * @return the List
     */
    private List<String> checkDeleteUserRight(List<Long> ids) {
        // 返回无管理权限的用户名
        List<String> userNames = new ArrayList<>(10);
        // Returns an empty list when nothing is passed, the caller is a system administrator, or
        // the caller manages all users. Otherwise it returns the names of rows whose user lies
        // outside the caller's scope.
        if (CollectionUtils.isEmpty(ids)) {
            return userNames;
        }
        long currUserId = RequestContext.get().getCurrUserId();

        // 系统管理员有权限删除所有用户
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(currUserId, "10");
        if (isSuperAdmin) {
            return userNames;
        }
        // 获取管理员管辖范围内的用户
        UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(currUserId, true);
        if (adminChargeUser.isAllUser()) {
            return userNames;
        }
        // 非全体用户
        List<Long> userIDs = adminChargeUser.getUserIDs();
        Set<Long> userIdSet = null;
        // 范围内没有用户
        if (CollectionUtils.isEmpty(userIDs)) {
            userIdSet = new HashSet<>(0);
        } else {
            userIdSet = new HashSet<>(userIDs);
        }
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(ids.toArray(), LIC_USERLICENSEGROUP);
        if (loadFromCache == null || loadFromCache.size() == 0) {
            return userNames;
        }
        int count = 0;
        // Rows without a user are skipped. The scan stops once more than five names have been
        // collected, which is enough for the at-most-five message in itemClick.
        for (DynamicObject userLicGroup : loadFromCache.values()) {
            DynamicObject user = userLicGroup.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            if (count > 5) {
                break;
            }
            Long userId = Long.valueOf(user.getPkValue().toString());
            if (!userIdSet.contains(userId)) {
                count++;
                userNames.add(user.getString("name"));
            }
        }

        return userNames;
    }

    /**
     * Checks a permission item for the current user on this form's app and the assignment entity.
     * On denial it loads the item's name to show a localized error, so callers only return.
     */
    private boolean hasRight(String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasRight = PermissionServiceHelper.checkPermission(userId, getView().getFormShowParameter().getAppId(),
                LIC_USERLICENSEGROUP, permItem);
        if (!hasRight) {
            DynamicObject permItemObj = BusinessDataServiceHelper.loadSingleFromCache("perm_permitem",
                    new QFilter("id", "=", permItem).toArray());
            String permItemName = permItemObj.getString("name");
            getView().showErrorNotification(
                    ResManager.loadKDString("无\"许可分配用户\"的\"%s\"权限，请联系管理员。", "UserLicenseGroupListPlugin_14",
                            "bos-license-formplugin", new Object[]{permItemName}));
        }
        return hasRight;
    }

    /**
     * Handles forms closing. The user picker result goes through the same rights and legal-person
     * gates as the add button, because time has passed since the picker opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case BOS_USERTREELISTF7:
                if (!hasRight(PERMITEM_ASSIGNUSER)) {
                    return;
                }
                if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无分配用户许可权限。", "UserLicenseGroupListPlugin_53", "bos-license-formplugin", new Object[0]));
                    return;
                }
                // The picker returns the selected user rows; cancelling or picking nobody saves
                // nothing.
                ListSelectedRowCollection userIds = (ListSelectedRowCollection) e.getReturnData();
                if (userIds == null || userIds.isEmpty()) {
                    return;
                }

                // 校验法人组织
                boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
                if (enableLegalPersonAssign) {
                    long userId = RequestContext.get().getCurrUserId();
                    List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(userId);
                    String legalPersonId = getLegalpersonId();
                    if ("0".equals(legalPersonId) || StringUtils.isBlank(legalPersonId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择法人公司。", "UserLicenseGroupListPlugin_41", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                        return;
                    }
                    if (null == adminChargeOrg || !adminChargeOrg.contains(Long.parseLong(legalPersonId))) {
                        getView().showTipNotification(ResManager.loadKDString("该管理员无当前“法人公司”的管辖权限。", "UserLicenseGroupListPlugin_76", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                        return;
                    }
                }
                addNewUserLicenseGroup(userIds);
                break;
            case TASK_CLOSED_BACK:
                // A null return means the job form closed without a result, and then the page is
                // left unchanged.
                if (null != e.getReturnData()) {
                    refreshView();
                    getView().showSuccessNotification(ResManager.loadKDString("同步完成，点击同步许可日志或查看处理结果获取详情。", "UserLicenseGroupListPlugin_80", "bos-license-formplugin", new Object[0]));
                }
                break;
            case REFRESHCALLBACK:
            case CLOSE_UPDATELICENSE:
                refreshView();
                break;
            default:
        }
    }

    /**
     * Refreshes only the right list. Its filter is rebuilt from the current left selection in
     * setFilter.
     */
    private void refreshBilllist() {
        BillList billList = getControl(LIC_LIST);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Add new user license group.
     *
     * @param userIds the user ids
     */
    private void addNewUserLicenseGroup(ListSelectedRowCollection userIds) {
        // Primary keys are turned into text and parsed back, so any numeric key type becomes a
        // Long.
        Set<Long> userIdSet = new HashSet<>(userIds.size());
        for (ListSelectedRow userId : userIds) {
            userIdSet.add(Long.parseLong(userId.getPrimaryKeyValue() + ""));
        }
        // Target groups are the left selection at save time, which may differ from the selection
        // when the picker was opened. With none selected, nothing is saved.
        Map<String, Map<String, String>> leftListSelectDynObjs = getLeftListSelectDynObjs();
        if (CollectionUtils.isEmpty(leftListSelectDynObjs)) {
            return;
        }
        Set<String> groupIds = leftListSelectDynObjs.keySet();
        Set<Long> groupIdLs = new HashSet<>(16);
        for (String groupId : groupIds) {
            groupIdLs.add(Long.parseLong(groupId));
        }
        String legalPersonId = getLegalpersonId();
        List<LicenseError> licenseErrors = null;
        // A blank legal person is passed as null; otherwise its parsed id, which is 0 for the
        // "all" item, is passed.
        if (StringUtils.isBlank(legalPersonId)) {
            licenseErrors = UserLicenseGroupUtil.addUserGroupsById(userIdSet, groupIdLs, null, 2, true);
        } else {
            licenseErrors = UserLicenseGroupUtil.addUserGroupsById(userIdSet, groupIdLs, Long.parseLong(legalPersonId), 2,
                    true);
        }
        // Stays true unless at least one GROUP-type error occurred. Errors of other types are
        // neither shown here nor stop the success notice.
        boolean isFirst = true;
        if (!CollectionUtils.isEmpty(licenseErrors)) {
            StringBuilder message = new StringBuilder();
            for (LicenseError licenseError : licenseErrors) {
                if (LicenseError.LicenseErrorType.GROUP == licenseError.getErrorType()) {
                    if (isFirst) {
                        isFirst = false;
                        message.append(licenseError.getName());
                    } else {
                        // Group names after the first are joined with " ， ", for example "A ， B".
                        message.append(" ， ").append(licenseError.getName());
                    }
                }
            }
            if (!isFirst) {
                getView().showTipNotification(ResManager.loadKDString("已经超过%s的最大许可数量。", "UserLicenseGroupListPlugin_91",
                        "bos-license-formplugin", new Object[]{message.toString()}));
            }
        }
        if (isFirst) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "UserLicenseGroupListPlugin_22", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
        }
        // Runs after every save, successful or partly failed, and is followed by a full refresh.
        autoActiveUser();
        refreshView();
    }

    /**
     * With amount control on, every user who holds any assignment is marked as activated and
     * registered, not only the ones just added. The bos_user entity cache is then dropped so later
     * reads see the update.
     */
    private void autoActiveUser() {
        if (LicenseCache.isCtrlAmount()) {
            String sql = "UPDATE T_SEC_USER_U SET FISACTIVED = '1', FISREGISTED = '1' WHERE FID IN (SELECT DISTINCT FUSERID FROM t_lic_userlicensegroup)";
            DB.execute(DBRoute.base, sql);
            // 清理缓存
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_user");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
            cacheManager.removeByDt();
        }
    }

    /**
     * Opens a multi-select user list limited to enabled, not-forbidden users other than the
     * current one, and extra limits depend on the selected groups and the mode. Its result comes
     * back through BOS_USERTREELISTF7.
     */
    private void showUserF7TreeList(Set<String> groupIds, boolean isHighAvailabilityMode, boolean isCtrlAmount, boolean isPubTenantType) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
        lsp.setCustomParam("isOrgBaseAdmin", true);
        lsp.setCustomParam("externalUserType", "all");
        lsp.setCaption(ResManager.loadKDString("用户", "UserLicenseGroupListPlugin_77", "bos-license-formplugin", new Object[0]));
        List<QFilter> rangeFilterList = new ArrayList<>();

        // 排除当前用户
        rangeFilterList.add(new QFilter("id", "!=", RequestContext.get().getCurrUserId()));
        // 仅显示启用的人员
        rangeFilterList.add(new QFilter("enable", "=", "1").and("isforbidden", "=", "0"));

        // When group id "412" is among the selected groups, the picker is limited to external
        // users.
        if (!CollectionUtils.isEmpty(groupIds) && groupIds.contains("412")) {
            lsp.setCustomParam("externalUserType", "3");
            lsp.setCustomParam("isOnlyShowExternalUser", true);
        }
        // In high-availability mode a user must have a value in the unique-characteristic field; a
        // single space, an empty string and null are all excluded.
        if (isHighAvailabilityMode) {
            String fieldNumber = LicenseUtil.getUniqueCharacteristic().get("fieldNum");
            rangeFilterList.add(new QFilter(fieldNumber, "<>", " ").and(fieldNumber, "<>", "")
                    .and(fieldNumber, "is not null", null));
            List<Long> groupList = new ArrayList<>(groupIds.size());
            for (String groupId : groupIds) {
                int remain = LicenseServiceHelper.getRemainNumber(groupId);
                if (remain <= 0) {
                    groupList.add(Long.valueOf(groupId));
                }
            }
            // With amount control on, one selected group without remaining seats blocks the picker
            // for all of them.
            if (!groupList.isEmpty() && isCtrlAmount) {
                getView().showErrorNotification(ResManager.loadKDString("站点数不足，无法再添加用户。", "UserLicenseGroupListPlugin_100", "bos-license-formplugin", new Object[0]));
                return;
            }
        }

        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
        lsp.setMustInput(true);
        getView().showForm(lsp);
    }

    /**
     * Wires the controls once per view: tab switches refresh everything, the tab toolbar's
     * reassign button runs the reassignment chain, a left row click refreshes the right list, and
     * a fast-filter search clears the left selection. With no filter container on the form, the
     * search hook is simply not added.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = getControl(TAB_AP);
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                refreshView();
            }
        });

        tab.addItemClickListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
            }

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getOperationKey();
                // The operation key, not the item key, identifies reassign here, behind the same
                // rights, admin and account gates as adding users.
                if (RE_ASSIGN.equals(itemKey)) {
                    if (!hasRight(PERMITEM_ASSIGNUSER)) {
                        return;
                    }
                    if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                        getView().showErrorNotification(ResManager.loadKDString("非管理员，无分配用户许可权限。"
                                , "UserLicenseGroupListPlugin_53", "bos-license-formplugin", new Object[0]));
                        return;
                    }
                    boolean available = checkAllAccountAvailable();
                    if (!available) {
                        return;
                    }

                    // Groups not yet in effect are taken from the right list's selected rows. If
                    // any are found, a confirm dialog comes first, and a Yes continues through
                    // CONFIRM_REASSIGN_BACK.
                    Map<String, String> greyGroups = checkGreyGroup();
                    if (CollectionUtils.isEmpty(greyGroups)) {
                        showOperationResult();
                    } else {
                        StringBuilder message = new StringBuilder();
                        for (Map.Entry<String, String> greyRow : greyGroups.entrySet()) {
                            String key = greyRow.getKey();
                            String value = greyRow.getValue();
                            message.append(String.format(ResManager.loadKDString("%1$s开始日期为%2$s，其中分配的用户需租赁开始后才生效。\r\n",
                                    "UserLicenseGroupListPlugin_102", "bos-license-formplugin", new Object[0]), key, value));

                        }
                        getView().showConfirm(message.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_REASSIGN_BACK));
                    }
                }
            }
        });

        BillList groupInfoList = getControl(GROUPINFO_LIST);
        groupInfoList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowDoubleClick(ListRowClickEvent evt) {

            }

            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListRowClickListener.super.listRowClick(evt);
                // A left row click clears and reloads only the right list, whose setFilter reads
                // the new selection.
                refreshBilllist();
            }
        });
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null == filterContainer) {
            return;
        }
        filterContainer.addSearchClickListener(new SearchClickListener() {
            @Override
            public void click(SearchClickEvent searchClickEvent) {
                Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
                if (!CollectionUtils.isEmpty(filterValues)) {
                    // A fast filter search clears the left selection, so the right list is no
                    // longer narrowed to earlier selected groups.
                    if (filterValues.containsKey("fastfilter")) {
                        BillList list = getControl(GROUPINFO_LIST);
                        list.clearSelection();
                    }
                }
            }
        });
    }

    private void showOperationResult() {
        // Null means a check in reAssignUserGroup failed and its tip has already been shown.
        // Either way the page is refreshed afterwards.
        OperationResult operationResult = reAssignUserGroup();
        if (null != operationResult) {
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            if (CollectionUtils.isEmpty(allErrorInfo)) {
                // With no errors every loaded row succeeded, so the success count is also the
                // total and failures are "0"; for example 3 rows give 3, 3, 0.
                int size = operationResult.getSuccessPkIds().size();
                String title = String.format(ResManager.loadKDString("本次共操作%1$s条记录，其中成功%2$s条，失败%3$s条。",
                        "UserLicenseGroupListPlugin_83", "bos-form-metadata",
                        new Object[0]), size, size, "0");
                if (!(LicenseCache.isCtrlAmountIgnoreTime() || LicenseUtil.isHighAvailabilityMode())) {
                    title = title + RESULT_MESSAGE;
                }
                getView().showSuccessNotification(title);
            } else {
                showOperationResultMulti(operationResult, RE_ASSIGN_TITLE);
            }
        }
        refreshView();
    }

    /**
     * Clears the selection on both lists before refreshing them, so setFilter no longer narrows
     * the right list by an old group selection, and then recomputes the tab captions.
     */
    private void refreshView() {
        BillList groupBillList = getControl(GROUPINFO_LIST);
        groupBillList.clearSelection();
        groupBillList.refresh();
        BillList billList = getControl(LIC_LIST);
        billList.clearSelection();
        billList.refresh();
        refreshTabName();
    }

    /**
     * 删除锁定的用户许可，并反写到许可剩余，写分配日志
     *
     * @param userLicenseGroupIds
     */
    private void deleteUserLicenseGroup(List<Long> userLicenseGroupIds) {
        // Checks the rights again, because this runs after the confirm dialog. The database
        // changes run inside one required transaction while holding a reentrant lock named
        // "UserLicenseGroups". An exception rolls back, shows an error and is rethrown, and the
        // assign logs are written only after a successful commit.
        if (!hasRight(PERMITEM_DELETEUSERLIC)) {
            return;
        }
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            getView().showErrorNotification(ResManager.loadKDString("非管理员，无删除用户许可权限。",
                    "UserLicenseGroupListPlugin_54", "bos-license-formplugin", new Object[0]));
            return;
        }
        // 记录管理日志
        long loginUserId = RequestContext.get().getCurrUserId();
        List<LicenseAssignLog> licenseAssignLogs = new ArrayList<>(userLicenseGroupIds.size() + 1);
        ILicenseService service;
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        // When the deployment type is unknown, an extra log entry is written, and the deletion
        // goes ahead the default way.
        if (StringUtils.isBlank(pubTenantType)) {
            String description = ResManager.loadKDString("未获取到环境部署方式，按默认方式删除，如果发现左树已分配数据异常，请同步许可", "UserLicenseGroupListPlugin_34", "bos-license-formplugin", new Object[0]);
            LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId, 2, description, false);
            licenseAssignLog.setOperate(1);
            licenseAssignLogs.add(licenseAssignLog);
        }
        // 判断是否启用了法人组织
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        // 高可用属性
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        // 需要更新的法人分配单
        Map<Long, Set<Long>> needUpdate = new HashMap<>(16);
        TXHandle h = TX.required();
        // The lock is taken before the rows are loaded, so two concurrent deletions cannot load
        // and count the same rows.
        try (DLock dlock = DLock.createReentrant("UserLicenseGroups")) {
            dlock.lock();
            // 加锁获取数据
            DynamicObject[] userLicenseGroups = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP,
                    "user, group, org, syncstatus", new QFilter[]{new QFilter("id", "in", userLicenseGroupIds)});
            // Decides below which deleted rows give capacity back to their group.
            boolean isCtrlAmount = LicenseCache.isCtrlAmount();

            // 删除的用户许可
            Map<Long, Integer> deleteUserLicMap = new HashMap<>(userLicenseGroupIds.size());
            // 删除的用户id
            Set<Long> userIds = new HashSet<>();
            // 需要删除的被分配人员的分组的缓存的数据
            Map<String, Set<String>> userLicGroupCacheDeleteMap = new HashMap<>(userLicenseGroupIds.size());
            // groupId & 【被分配人员的bitMapIndex.bitMapIndex】
            Map<Long, List<Integer>> grouplicUserRelMap = new HashMap<>(userLicenseGroups.length);
            // groupId & userId
            Map<Long, Set<Long>> groupUserMap = new HashMap<>(16);
            // 被分配人员的bitMapIndex
            Map<Long, Integer> userIndexMap = new HashMap<>(userLicenseGroups.length);
            for (DynamicObject userlicensegroup : userLicenseGroups) {
                // The org id is 0 for rows without a legal person; only non-zero ids are queued
                // for the usage recount below.
                Long legalPersonId = userlicensegroup.getLong("org_id");
                DynamicObject user = userlicensegroup.getDynamicObject("user");
                DynamicObject group = userlicensegroup.getDynamicObject("group");
                if (user == null || group == null) {
                    continue;
                }
                String userId = user.getPkValue().toString();
                String groupIdStr = group.getPkValue().toString();
                long groupID = Long.parseLong(groupIdStr);
                if (enableLegalPersonAssign && legalPersonId != 0) {
                    needUpdate.computeIfAbsent(legalPersonId, k -> new HashSet<>()).add(groupID);
                }
                // In high-availability mode each user's bitmap index starts at 0, and the real
                // index is filled in after the delete.
                if (highAvailabilityMode) {
                    groupUserMap.computeIfAbsent(groupID, k -> new HashSet<>()).add(Long.parseLong(userId));
                    userIndexMap.put(Long.parseLong(userId), 0);
                }

                // With amount control, only rows whose sync status is "1" return capacity;
                // otherwise every row does. For example, three rows in group G, two with status
                // "1", give G→2 with amount control and G→3 without.
                if (isCtrlAmount) {
                    if ("1".equals(userlicensegroup.getString(PROP_SYNCSTATUS))) {
                        Integer num = deleteUserLicMap.get(groupID);
                        deleteUserLicMap.put(groupID, num != null ? num + 1 : 1);
                    }
                } else {
                    Integer num = deleteUserLicMap.get(groupID);
                    deleteUserLicMap.put(groupID, num != null ? num + 1 : 1);
                }
                userIds.add(Long.valueOf(userId));
                userLicGroupCacheDeleteMap.computeIfAbsent(userId, k -> new HashSet<>()).add(groupIdStr);
                LicenseAssignLog licenseAssignLog = new LicenseAssignLog(TimeServiceHelper.now(), loginUserId,
                        (Long) user.getPkValue(), "", 2, 1, (Long) group.getPkValue(), true);
                licenseAssignLogs.add(licenseAssignLog);
            }
            // Removes the deleted group ids from each affected user's cached JSON group set, then
            // writes back only the entries that existed. The cache result list follows the order
            // of userIdStrs, which is why it is read by index.
            if (!CollectionUtils.isEmpty(userLicGroupCacheDeleteMap)) {
                String[] userIdStrs = userLicGroupCacheDeleteMap.keySet().toArray(new String[0]);
                Map<String, String> changedUserLicCacheMap = new HashMap<>(16);
                List<String> userLicenseGroup = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserLicenseGroups(), userIdStrs);
                for (int i = 0; i < userIdStrs.length; i++) {
                    String userIdStr = userIdStrs[i];
                    String userGroupStr = userLicenseGroup.get(i);
                    Set<String> groups = userLicGroupCacheDeleteMap.get(userIdStr);
                    if (CollectionUtils.isEmpty(groups)) {
                        groups = new HashSet<>(16);
                    }
                    if (StringUtils.isNotBlank(userGroupStr)) {
                        Set<String> cacheGroups = SerializationUtils.fromJsonString(userGroupStr, Set.class);
                        cacheGroups.removeAll(groups);
                        changedUserLicCacheMap.put(userIdStr, SerializationUtils.toJsonString(cacheGroups));
                    }
                }
                if (!CollectionUtils.isEmpty(changedUserLicCacheMap)) {
                    LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(), changedUserLicCacheMap);
                }
            }

            // 删除锁定的用户许可
            DeleteServiceHelper.delete(LIC_USERLICENSEGROUP,
                    new QFilter[]{new QFilter("id", "in", userLicenseGroupIds)});
            // 高可用模式下移除分组与用户的位图关系
            if (highAvailabilityMode) {
                // Reads the bitmap indexes after the rows are gone. Users without a bitmap entry
                // keep index 0 in the removal request.
                DynamicObjectCollection userBitMapIndexs = QueryServiceHelper.query("lic_userbitmapindex", "id, bitmapindex", new QFilter("id", "in", userIndexMap.keySet()).toArray());
                if (userBitMapIndexs != null && !userBitMapIndexs.isEmpty()) {
                    for (DynamicObject userBitMapIndex : userBitMapIndexs) {
                        userIndexMap.put(userBitMapIndex.getLong("id"), userBitMapIndex.getInt("bitmapindex"));
                    }
                }
                for (Map.Entry<Long, Set<Long>> entry : groupUserMap.entrySet()) {
                    Long groupId = entry.getKey();
                    Set<Long> userPKs = entry.getValue();
                    List<Integer> userIndexs = new ArrayList<>(userPKs.size());
                    for (Long userPK : userPKs) {
                        userIndexs.add(userIndexMap.get(userPK));
                    }
                    grouplicUserRelMap.put(groupId, userIndexs);
                }
                LicenseUserRelEngine.removeLicUserGroup(grouplicUserRelMap);
            }

            // Recomputes each affected company and group's used count from the rows that remain
            // with status '1'. This runs after the delete in the same transaction, so the deleted
            // rows are excluded.
            if (enableLegalPersonAssign && !needUpdate.isEmpty()) {
                List<Object[]> param = new ArrayList<>(16);
                for (Map.Entry<Long, Set<Long>> entry : needUpdate.entrySet()) {
                    Long orgId = entry.getKey();
                    Set<Long> groups = entry.getValue();
                    for (Long groupId : groups) {
                        // Org and group appear twice because the statement takes them once for the
                        // subquery and once for the outer WHERE.
                        List<Long> paramList = Arrays.asList(orgId, groupId, orgId, groupId);
                        param.add(paramList.toArray());
                    }
                }
                // 更新法人公司分配的许可的已用
                String updateSql = "UPDATE t_lic_legalassign SET fusednum = (SELECT COUNT(1) FROM t_lic_userlicensegroup WHERE forgid = ? AND fgroupid = ? AND fsyncstatus = '1') WHERE forgid = ? AND fgroupid = ?";
                DB.executeBatch(DBRoute.base, updateSql, param);
            }
            logger.info("UserLicenseGroupListPlugin:批量删除成功,userid:" + userIds);

            // 非高可用且不控制站点数时记录差异，否则直接修改许可剩余量
            if (!highAvailabilityMode && !isCtrlAmount) {
                // Without high availability or amount control only the difference is recorded for
                // a later sync. Otherwise the license detail counts are adjusted at once.
                LicenseServiceHelper.addUsers2LicGroupDif(userIds);
            } else {
                updateLicenseDetail(deleteUserLicMap);
            }
        } catch (Exception e) {
            h.markRollback();
            getView().showErrorNotification(ResManager.loadKDString("删除失败。", "UserLicenseGroupListPlugin_25", "bos-license-formplugin", new Object[0]));
            throw e;
        } finally {
            h.close();
        }
        // Logs are written outside the transaction and only after it committed, because the catch
        // block rethrows before reaching this line.
        service = ServiceFactory.getService(ILicenseService.class);
        service.addAssignLogs(licenseAssignLogs);
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "UserLicenseGroupListPlugin_26", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
        refreshView();
    }

    /**
     * Applies deleted counts to every license detail line of a group in the map. The remaining
     * count rises but is capped at the total, and the assigned count falls but stays at least
     * zero. For example, remain 3, total 10, assigned 7 and 2 deleted give remain 5 and assigned
     * 5. All licenses are saved afterwards.
     */
    private void updateLicenseDetail(Map<Long, Integer> deleteUserLicMap) {
        if (deleteUserLicMap.isEmpty()) {
            return;
        }
        // 查询license
        DynamicObject[] licenses = BusinessDataServiceHelper.load("lic_license", SELECT_LICENSE_FIELDS,
                new QFilter[]{});
        for (DynamicObject license : licenses) {
            DynamicObjectCollection licenseDetails = license.getDynamicObjectCollection("lic_licensedetail");
            for (DynamicObject licenseDetail : licenseDetails) {
                DynamicObject group = licenseDetail.getDynamicObject("group");
                if (group == null) {
                    continue;
                }
                Long groupId = Long.valueOf(group.getPkValue().toString());
                Integer deleteNum = deleteUserLicMap.get(groupId);
                if (null == deleteNum) {
                    continue;
                }
                int remainCount = licenseDetail.getInt("remaincount");
                int count = licenseDetail.getInt("totalcount");
                int newRemainCount = remainCount + deleteNum;
                licenseDetail.set("remaincount", Math.min(newRemainCount, count));

                int assignedCount = licenseDetail.getInt("assignedcount");
                int newAssignedCount = assignedCount - deleteNum;
                licenseDetail.set("assignedcount", Math.max(newAssignedCount, 0));
            }
        }
        SaveServiceHelper.save(licenses);
    }

    /**
     * 显示详情信息
     *
     * @param formId        the form id
     * @param params        the params
     * @param closeCallBack the close call back
     */
    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        // 弹出详情界面
        ListShowParameter fsp = new ListShowParameter();
        // Opens a list form. The page id is this page's id followed by the form id, so every open
        // of the same form uses the same page id.
        fsp.getOpenStyle().setShowType(showType);
        fsp.setBillFormId(formId);
        // 设置返回数据的页面标识
        String pageId = getView().getPageId() + formId;
        fsp.setPageId(pageId);

        if (params != null) {
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(fsp);
    }

    /**
     * 刷新页签上的已使用、异常数量
     */
    @Override
    public void afterBindData(EventObject e) {
        // Recomputes the tab captions each time the data binds, so the counts follow the left
        // list's cached data.
        super.afterBindData(e);
        refreshTabName();
    }

    /**
     * Wraps a localized text in a plain-text tooltip for a list column header.
     */
    private Tips getGroupTips(String tip) {
        Tips tips = new Tips();
        tips.setType("text");
        LocaleString ls = new LocaleString();
        ls.setLocaleValue(tip);
        tips.setContent(ls);
        return tips;
    }

    /**
     * 创建新数据之后，设置页面元素项的显示与隐藏，区分公有云和私有云，高可用和非高可用也适用
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the notice matters here; the boolean result is ignored and loading goes on.
        checkAllAccountAvailable();
        // 隐藏树形的的按钮组件
        getView().setVisible(false, "iscontainlower", "flexpanel_treebtn");
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean pubTenantType = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        // 按部署方式显示同步许可或更新许可相关控件
        getView().setVisible(!highAvailabilityMode, "btnreguser", PROP_SYNCSTATUS);
        getView().setVisible(highAvailabilityMode, UPDATE_LICENSE, LICENSESNAPSHOT, PROP_STATUS);
        if (pubTenantType) {
            // 公有云下，显示更新许可按钮
            getView().setVisible(false, "btnreguser", PROP_SYNCSTATUS);
            getView().setVisible(true, UPDATE_LICENSE, PROP_STATUS);
        }

        // 管理员可以导出
        long userId = RequestContext.get().getCurrUserId();
        // The export button is visible only to top administrators. The click path still checks the
        // permission item and admin status itself.
        Set<Long> adminUsers = getTopAdminUsers();
        getView().setVisible(adminUsers.contains(userId), OP_EXPORT);
        // 隐藏法人信息
        if (!UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
            // With legal-person assignment off, the selector, its side panel, the report button
            // and the org column are hidden. With it on, the data is checked, the combo is built
            // and the page refreshed.
            getView().setVisible(false, LEGALPERSON, FLEX_NAME, LICENSEREPORT, "org.name");
        } else {
            //校验数据
            if (!UserLicenseGroupUtil.checkLegalPersonAssignData()) {
                getView().showMessage(ResManager.loadKDString("存在各法人公司许可分配总和>购买许可数的情况，请在“许可分配明细”页面重新分配各法人公司许可的数量。", "UserLicenseGroupListPlugin_48", "bos-license-formplugin", new Object[0]));
            }
            // 加载法人公司下拉项
            createComboEdit();
            refreshView();
        }
    }

    /**
     * Treats every account of the tenant as not upgraded until its own database answers a count
     * query with more than zero rows. Unlisted failures leave the account in the list. A
     * timeout-like message returns false at once with a timeout notice, and missing database
     * configuration throws. Every remaining account is named in one error, for example accounts A
     * and C as "A/C", and the method returns true only when none remain.
     */
    private boolean checkAllAccountAvailable() {
        String tenantId = RequestContext.get().getTenantId();
        List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
        List<String> oldAccounts = new ArrayList<>(accounts.size());
        for (Account account : accounts) {
            String accountId = account.getAccountId();
            oldAccounts.add(accountId);
            Properties dataBaseProperties = AccountUtils.getTenantDBInfo(account);
            if (dataBaseProperties == null) {
                logger.error(ErrorCodeUtils.getDBIntralError());
                throw new KDException(BosErrorCode.configNotFound,
                        new Object[] { ErrorCodeUtils.getDBIntralError() });
            }
            Connection conn = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                // Opens a direct JDBC connection per account, and SQLUtils.cleanup in finally
                // releases the result set, statement and connection.
                conn = MCDBUtil.getConnection(account, dataBaseProperties);
                String sql = "SELECT count(1) fcount FROM T_OPEN_3RDAPPS WHERE FID = 1773307281585239040 ";
                pstmt = conn.prepareStatement(sql);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    int count = rs.getInt("fcount");
                    if (count > 0) {
                        oldAccounts.remove(accountId);
                    }
                }
            } catch (SQLTimeoutException e) {
                logger.error(e);
                String message = e.getMessage();
                // Only messages containing "timeout" or "connection timed out" end the check
                // early; other SQL timeouts fall through and leave the account counted as not
                // upgraded.
                if (!StringUtils.isBlank(message)
                        && (message.contains("timeout") || message.contains("connection timed out"))) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("数据库连接超时，请联系管理员。", "UserLicenseGroupListPlugin_108", "bos-license-formplugin", new Object[0]));
                    return false;
                }
            } catch (PSQLException e) {
                logger.error(e);
                String message = e.getMessage();
                if (!StringUtils.isBlank(message)
                        && (message.contains("timeout") || message.contains("connection timed out"))) {
                    getView()
                            .showErrorNotification(ResManager.loadKDString("数据库连接超时，请联系管理员。", "UserLicenseGroupListPlugin_108", "bos-license-formplugin", new Object[0]));
                    return false;
                }
            } catch (Exception exp) {
                logger.error(exp);
            } finally {
                SQLUtils.cleanup(rs, pstmt, conn);
            }
        }
        if (!oldAccounts.isEmpty()) {
            String s = String.join("/", oldAccounts.toArray(new String[0]));
            getView()
                    .showErrorNotification(String.format(
                            ResManager.loadKDString(
                                    "数据中心%1$s未升级，由于多个数据中心共用一套许可文件，为了不影响您分配用户许可和删除用户许可，请将所有的数据中心升级到同一版本。",
                                    "UserLicenseGroupListPlugin_106", "bos-license-formplugin", new Object[0]),
                            s));
        }
        return oldAccounts.isEmpty();
    }

    /**
     * Collects the user ids of the top administrators; used for export visibility and for the
     * "all" legal-person item.
     */
    private Set<Long> getTopAdminUsers() {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        List<AdminInfo> topAdminInfo = service.getTopAdminInfo();
        Set<Long> userIds = new HashSet<>(4);
        for (AdminInfo adminInfo : topAdminInfo) {
            userIds.add(adminInfo.getUserid());
        }
        return userIds;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Narrows the right list step by step, by selected groups, then all listed groups for a
        // chosen company, then the tab's status codes, then the company. It then rebuilds every
        // filter and its nests through reSpliceFilter, so the organization fields are rewritten,
        // and replaces the event's list with the result.
        List<QFilter> qFilters = e.getQFilters();
        Set<String> groupIds = getLeftListSelectDynObjs().keySet();
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String legalPersonId = getLegalpersonId();
        Set<Long> idLs = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(groupIds)) {
            for (String groupId : groupIds) {
                idLs.add(Long.parseLong(groupId));
            }
            qFilters.add(new QFilter("group", "in", idLs));
        } else if (enableLegalPersonAssign && !"0".equals(legalPersonId)) {
            Map<String, Map<String, String>> allGroupInfos = getAllGroupInfos();
            Set<String> groupIdStrs = allGroupInfos.keySet();
            for (String groupId : groupIdStrs) {
                idLs.add(Long.parseLong(groupId));
            }
            if (CollectionUtils.isEmpty(idLs)) {
                // With no groups cached, the impossible filter 1 = 2 makes the right list empty
                // rather than unfiltered.
                qFilters.add(new QFilter("1", "=", 2));
            } else {
                qFilters.add(new QFilter("group", "in", idLs));
            }
        }
        Tab tab = getControl(TAB_AP);
        String currentTabKey = tab.getCurrentTab();
        // The used/unused tab shows sync statuses "1" and "2", and the warning tab shows "3" and
        // "4". Any other tab adds no status filter.
        if (USED_UNUSED_TAB.equals(currentTabKey)) {
            qFilters.add(new QFilter(PROP_SYNCSTATUS, "in", Arrays.asList("1", "2")));
        } else if (WARN_TAB.equals(currentTabKey)) {
            qFilters.add(new QFilter(PROP_SYNCSTATUS, "in", Arrays.asList("3", "4")));
        }
        if (enableLegalPersonAssign && !"0".equals(legalPersonId) && !StringUtils.isBlank(legalPersonId)) {
            qFilters.add(new QFilter("org.id", "=", Long.valueOf(legalPersonId)));
        }
        if (qFilters == null || qFilters.isEmpty()) {
            return;
        }
        List<QFilter> transFilters = new ArrayList<>(2);
        for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext(); ) {
            QFilter qFilter = iterator.next();
            if (null == qFilter) {
                continue;
            }
            // The copy made for each filter does not carry its nests, so they are walked
            // separately and joined with their own operator.
            reSpliceFilter(transFilters, qFilter, "and");
            List<QFilter.QFilterNest> nestFilter = qFilter.getNests(true);
            for (QFilter.QFilterNest qFilterNest : nestFilter) {
                reSpliceFilter(transFilters, qFilterNest.getFilter(), qFilterNest.getOp());
            }
        }
        e.getQFilters().clear();
        e.getQFilters().addAll(transFilters);
    }

    /**
     * Copies a filter as property, operator and value, and for "mainorg" or "mainorgfullname"
     * rewrites it onto the user's organization entry. An "or" operator merges the copy into the
     * last filter already built, and any other operator adds it as a new AND term.
     */
    private void reSpliceFilter(List<QFilter> transFilters, QFilter qFilter, String op) {
        if (null == qFilter) {
            return;
        }
        String property = qFilter.getProperty();
        String cp = qFilter.getCP();
        QFilter transFilter = new QFilter(property, cp, qFilter.getValue());
        if (property.equals("mainorg") || property.equals("mainorgfullname")) {
            property = getRealProperty(property);
            Object value = qFilter.getValue();
            // An empty-value condition becomes "empty or not exists" on the mapped path.
            if (value instanceof QEmptyValue) {
                transFilter = QFilter.emptyOrNotExists(property);
                logger.info(property + ":" + transFilter.toString());
            } else if (cp.equalsIgnoreCase("is not null")) {
                transFilter = new QFilter(property, "is not null", "");
            } else if (cp.equalsIgnoreCase("not like") || cp.equalsIgnoreCase("!=")) {
                transFilter = new QFilter(property, cp, qFilter.getValue());
                transFilter.and(new QFilter("user.entryentity.ispartjob", "=", false));
                transFilter.or(new QFilter(property, "is null", ""));
            } else {
                // Full-text "ftlike" becomes a plain "like" on the mapped path. The part-time
                // check keeps matches to entries that are not part-time jobs; for example mainorg
                // ftlike X becomes user.entryentity.dpt.name like X with ispartjob = false.
                transFilter = new QFilter(property, "ftlike".equals(cp) ? "like" : cp, qFilter.getValue());
                transFilter.and(new QFilter("user.entryentity.ispartjob", "=", false));
            }

        }
        if ("or".equalsIgnoreCase(op)) {
            transFilters.get(transFilters.size() - 1).or(transFilter);
        } else {
            transFilters.add(transFilter);
        }
    }

    /**
     * Maps a list filter key to the field path on the user's entry, and returns any other key
     * unchanged.
     */
    private String getRealProperty(String property) {
        switch (property) {
            case "mainorg":
                return "user.entryentity.dpt.name";
            case "mainorgfullname":
                return "user.entryentity.orgstructure.fullname";
            default:
                return property;
        }
    }

    /**
     * 法人公司变更时刷新列表和页签。
     *
     * @param e 属性变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A legal-person change stores the new id ("" for null) under "legalpersonId", clears and
        // refreshes the left list, then the right list, and then recomputes the tab captions.
        String name = e.getProperty().getName();
        if (name.equals(LEGALPERSON)) {
            String legalPersonId = getLegalpersonId();
            if (null == legalPersonId) {
                getPageCache().put("legalpersonId", "");
            } else {
                getPageCache().put("legalpersonId", legalPersonId);
            }
            // 清除选中,Refresh
            BillList list = getControl(GROUPINFO_LIST);
            list.clearSelection();
            list.refresh();
            // 清除并刷新
            refreshBilllist();
            // 刷新页签
            refreshTabName();
        }
    }

    /**
     * Drops columns that do not apply: the org column without legal-person assignment, and sync
     * status in high availability or on public cloud. Status is dropped when neither holds, so
     * exactly one of sync status and status remains.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        List<IListColumn> listColumns = args.getListColumns();
        // 高可用
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean pubTenantType = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        for (Iterator<IListColumn> iterator = listColumns.iterator(); iterator.hasNext();) {
            IListColumn iListColumn = iterator.next();
            String listFieldKey = iListColumn.getListFieldKey();
            if ("org.name".equals(listFieldKey) && !enableLegalPersonAssign) {
                iterator.remove();
                continue;
            }
            if (PROP_SYNCSTATUS.equals(listFieldKey) && (highAvailabilityMode || pubTenantType)) {
                iterator.remove();
                continue;
            }
            if (PROP_STATUS.equals(listFieldKey) && !highAvailabilityMode && !pubTenantType) {
                iterator.remove();
                continue;
            }
        }
    }

    /**
     * Replaces the right list's data provider with the inner class that substitutes group names.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new UserLicenseGroupListDataProvider());
    }

    /**
     * 列表超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 参数取消操作
        args.setCancel(true);
        // The default hyperlink action is cancelled. Only rows whose sync status is neither "1"
        // nor "2" get an explanation, built from sync log details or, failing that, from
        // analyzeExceptionReason.
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        if (currentRow == null) {
            return;
        }
        Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
        // 使用情况状态
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, LIC_USERLICENSEGROUP);
        String syncStatus = dynamicObject.getString(PROP_SYNCSTATUS);
        if (!"1".equals(syncStatus) && !"2".equals(syncStatus)) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (null == user) {
                getView().showMessage(ResManager.loadKDString("不存在该用户，可能已被删除。",
                        "UserLicenseGroupListPlugin_64", "bos-license-formplugin", new Object[0]));
                return;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if (null == group) {
                getView().showMessage(ResManager.loadKDString("不存在该许可分组。"
                        , "UserLicenseGroupListPlugin_96", "bos-license-formplugin", new Object[0]));
                return;
            }

            String phone = user.getString("phone");
            String email = user.getString("email");
            String name = user.getString("username");
            String number = group.getString("number");
            Long groupId = group.getLong("id");
            StringBuilder comErrorMsg = new StringBuilder();
            StringBuilder individualErrMsg = new StringBuilder();
            // The task id of the row's sync log; blank or "0" means the row has none.
            String taskid = dynamicObject.getString("synclog");
            // 判断是否没有同步日志
            boolean isNoSyncLog = StringUtils.isBlank(taskid) || "0".equals(taskid);
            // Source "6" is what reAssignUserGroup writes. For such rows the explanation is the
            // description from the newest matching assign log for this user and group.
            if (isNoSyncLog && "6".equals(dynamicObject.getString("licensesource"))) {
                // 取该用户在该分组最近一条分配记录的说明
                String sql = "select top 1 fdescription from t_lic_assignlog where fassignuserid  = ? and fgroupid = ? and foperate  = '0' and fstatus = '0' order by fid desc ";
                String warnReason = DB.query(DBRoute.base, sql, new Object[] { user.getPkValue(), groupId },
                        rs -> rs.next() ? rs.getString("fdescription") : "");
                if (StringUtils.isNotBlank(warnReason)) {
                    individualErrMsg.append(warnReason);
                }
            } else if (isNoSyncLog) {
                // 没有同步日志时取最新的同步日志
                String sql = "select Top 1 fid,foptime from t_lic_licsynclog order by foptime desc";
                // For other rows without a log, the newest sync log overall is used instead.
                taskid = DB.query(DBRoute.base, sql, null, rs -> rs.next() ? rs.getString("fid") : "");
            }
            DynamicObject[] details = null;
            if (StringUtils.isNotBlank(taskid) && !"0".equals(taskid)) {
                details = BusinessDataServiceHelper.load(ENTITY_LICENSE_SYNC_DETAIL,
                        "phone,email,user,id,reason,description,success,operation",
                        new QFilter[] { new QFilter("taskid", "=", Long.parseLong(taskid)) });
            }
            if (null != details) {
                for (DynamicObject detail : details) {
                    boolean isSuccess = detail.getBoolean("success");
                    if (!isSuccess) {
                        String reason = detail.getString("reason");
                        String userPhone = detail.getString("phone");
                        String userEmail = detail.getString("email");
                        String userName = detail.getString("user");
                        String operation = detail.getString("operation");
                        boolean emptyPhone = StringUtils.isBlank(userPhone);
                        boolean emptyEmail = StringUtils.isBlank(userEmail);
                        boolean emptyUserName = StringUtils.isBlank(userName);
                        boolean emptyReason = StringUtils.isBlank(reason);
                        reason = emptyReason ? detail.getString("description") : reason;
                        // 公共失败原因
                        if (emptyPhone && emptyEmail && emptyUserName) {
                            boolean isReduceTotal = StringUtils.equals(operation, "reduceTotal");
                            boolean isReduceGroup = StringUtils.equals(operation, "reduceGroup");
                            String groupNumber = null;
                            if (StringUtils.isNotBlank(reason) && (isReduceTotal || isReduceGroup)) {
                                // Round brackets are looked for first, then full-width ones; a
                                // reason "…(G01)…" yields "G01".
                                int prefix = reason.indexOf("(");
                                prefix = prefix == -1 ? reason.indexOf("（") : prefix;
                                int suffix = reason.indexOf(")");
                                suffix = suffix == -1 ? reason.indexOf("）") : suffix;
                                if (prefix != -1) {
                                    groupNumber = reason.substring(prefix + 1, suffix);
                                }
                            }
                            if ((isReduceTotal || isReduceGroup) && StringUtils.equalsIgnoreCase(groupNumber, number)) {
                                comErrorMsg.append(reason).append("\r\n");
                            } else if (!isReduceTotal && !isReduceGroup) {
                                comErrorMsg.append(reason).append("\r\n");
                            }
                        } else if (equalsIgnoreBlank(phone, userPhone) || equalsIgnoreBlank(email, userEmail)
                                || equalsIgnoreBlank(name, userName)) {
                            individualErrMsg.append(reason).append("\r\n");
                        }
                    }
                }
            }
            if (comErrorMsg.length() == 0 && individualErrMsg.length() == 0) {
                individualErrMsg = analyzeExceptionReason(user, group, number);
            }
            if (individualErrMsg.length() != 0 || comErrorMsg.length() != 0) {
                // An individual reason takes precedence over common reasons when both exist.
                getView().showMessage(individualErrMsg.length() == 0 ? comErrorMsg.toString() : individualErrMsg.toString());
            } else {
                getView().showErrorNotification(ResManager.loadKDString("没有查找到该用户的相关异常日志。",
                        "UserLicenseGroupListPlugin_47", "bos-license-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns false as soon as either side is blank, so two empty values never count as equal.
     * Otherwise the comparison ignores case.
     */
    private boolean equalsIgnoreBlank(CharSequence sourceStr, CharSequence targetStr) {
        if (StringUtils.isBlank(sourceStr) || StringUtils.isBlank(targetStr)) {
            return false;
        } else {
            return StringUtils.equalsIgnoreCase(sourceStr, targetStr);
        }
    }

    /**
     * 查找个别人员的失败原因
     * @param user 用户
     * @param group 许可分组
     * @param groupNumber 许可分组编码
     */
    private StringBuilder analyzeExceptionReason(DynamicObject user, DynamicObject group, String groupNumber) {
        // Tests the likely causes in a fixed order, and some checks return right away. The order
        // is a missing group, a group of type "2", a disabled person or user, a registration
        // upload switch, a blank unique field in high availability, another user sharing an
        // identifier, seats and purchase of the group, and finally a hint to the enterprise
        // platform. Each reason line ends with CRLF.
        StringBuilder reason = new StringBuilder();
        if (null == group) {
            reason.append(ResManager.loadKDString("不存在该许可分组。"
                    , "UserLicenseGroupListPlugin_96", "bos-license-formplugin", new Object[0]));
            return reason;
        }
        String type = group.getString("type");
        if ("2".equals(type)) {
            reason.append(ResManager.loadKDString("特性许可分组默认全员拥有，不需要分配用户。"
                    , "UserLicenseGroupListPlugin_98", "bos-license-formplugin", new Object[0]));
            return reason;
        }
        Long groupId = group.getLong("id");
        boolean enable = user.getBoolean("enable");
        if (!enable) {
            reason.append(ResManager.loadKDString("人员的状态为“禁用”。",
                    "UserLicenseGroupListPlugin_66", "bos-license-formplugin", new Object[0])).append("\r\n");
        }
        boolean isforbidden = user.getBoolean("isforbidden");
        if (isforbidden) {
            reason.append(ResManager.loadKDString("用户的状态为“禁用”。",
                    "UserLicenseGroupListPlugin_65", "bos-license-formplugin", new Object[0])).append("\r\n");
        }

        if (reason.length() != 0) {
            return reason;
        }

        boolean publicType = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
        boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
        boolean ctrlAmountIgnoreTime = LicenseCache.isCtrlAmountIgnoreTime();
        // Reads the JVM system property "license.upload"; only the exact value "false" counts as
        // not uploading.
        boolean privateCloudNoUpload = "false".equals(System.getProperty("license.upload"));
        //查询原因
        if (privateCloudNoUpload && !ctrlAmountIgnoreTime && !highAvailabilityMode) {
            reason.append(ResManager.loadKDString("注册用户信息不上传，请检查租户管理中心参数配置", "UserLicenseGroupListPlugin_67", "bos-license-formplugin", new Object[0])).append("\r\n");
        }
        // 查询该人员的信息
        long id = user.getLong("id");
        // 检查是否是高可用的环境
        if (highAvailabilityMode) {
            // 多数据中心去重合并唯一标识字段
            Map<String, String> uniqueCharacteristic = LicenseUtil.getUniqueCharacteristic();
            String fieldNum = uniqueCharacteristic.get("fieldNum");
            if (StringUtils.isBlank(user.getString(fieldNum))) {
                reason.append(ResManager.loadKDString("多数据中心去重合并唯一标识字段 %s 为空。", "UserLicenseGroupListPlugin_72", "bos-license-formplugin", new Object[]{fieldNum})).append("\r\n");
                return reason;
            }
        }
        String phone = user.getString("phone");
        boolean emptyPhone = StringUtils.isBlank(phone);
        String email = user.getString("email");
        boolean emptyEmail = StringUtils.isBlank(email);
        String userName = user.getString("username");
        boolean emptyName = StringUtils.isBlank(userName);
        String uid = user.getString("fuid");
        // A uid of "0" counts as empty, so it is never compared.
        boolean emptyUid = "0".equals(uid);
        // Scans every user joined with its user_u row. For each other user it checks phone, email,
        // user name and uid in that order, and stops at the first match, so at most one of these
        // reasons is added.
        DB.query(DBRoute.base, "select su.fid,su.fphone,su.fuid,su.femail,suu.fusername,su.fnumber from t_sec_user su join t_sec_user_u suu on(su.fid = suu.fid)", rs -> {
            while (rs.next()) {
                long otherId = rs.getLong("fid");
                if (id == otherId) {
                    continue;
                }
                String otherPhone = rs.getString("fphone");
                String otherEmail = rs.getString("femail");
                String otherUid = rs.getString("fuid");
                String otherUserName = rs.getString("fusername");
                String number = rs.getString("fnumber");
                if (!emptyPhone && phone.equals(otherPhone)) {
                    reason.append(ResManager.loadKDString("存在相同手机号，请及时修改。",
                            "UserLicenseGroupListPlugin_68", "bos-license-formplugin", new Object[0])).append("\r\n");
                    break;
                } else if (!emptyEmail && email.equals(otherEmail)) {
                    reason.append(ResManager.loadKDString("存在相同邮箱的用户（工号%s）。",
                            "UserLicenseGroupListPlugin_69", "bos-license-formplugin", new Object[]{number})).append("\r\n");
                    break;
                } else if (!emptyName && userName.equals(otherUserName)) {
                    reason.append(ResManager.loadKDString("存在相同的用户名（工号：%s），请及时修改。",
                            "UserLicenseGroupListPlugin_70", "bos-license-formplugin", new Object[]{number})).append("\r\n");
                    break;
                } else if (!emptyUid && uid.equals(otherUid)) {
                    reason.append(ResManager.loadKDString("存在相同uid，请及时修改。",
                            "UserLicenseGroupListPlugin_71", "bos-license-formplugin", new Object[0])).append("\r\n");
                    break;
                }
            }
            return null;
        });
        Map<Long, String> allGroupIdAndName = LicenseGroupUtil.getAllGroupIdAndName(null);
        // Capacity is checked only when no earlier reason was found. With assigned at least total,
        // for example 10 of 10, the group is reported as short of seats, and with no detail row it
        // is reported as not purchased, or as not existing when the name is unknown.
        if (StringUtils.isBlank(reason)) {
            StringBuilder sql = new StringBuilder();
            sql.append("select fassignedcount,ftotalcount from t_lic_licensedetail ");
            sql.append("where fgroupid = ").append(groupId);
            DB.query(DBRoute.base, sql.toString(), rs -> {
                boolean existGroup = false;
                if (rs.next()) {
                    existGroup = true;
                    int assignedCount = rs.getInt("fassignedcount");
                    int totalCount = rs.getInt("ftotalcount");
                    if (assignedCount >= totalCount) {
                        reason.append(String.format(ResManager.loadKDString("%1$s（%2$s）站点数不足。", "UserLicenseGroupListPlugin_73",
                                "bos-license-formplugin", new Object[0]), allGroupIdAndName.get(groupId), groupNumber)).append("\r\n");
                    }
                }
                if (!existGroup) {
                    String groupName = allGroupIdAndName.get(groupId);
                    String message = StringUtils.isNotBlank(groupName) ?
                            String.format(ResManager.loadKDString("%1$s（%2$s）未购买。", "UserLicenseGroupListPlugin_74",
                                    "bos-license-formplugin", new Object[0]), allGroupIdAndName.get(groupId), groupNumber) :
                            ResManager.loadKDString("许可分组不存在。",
                                    "UserLicenseGroupListPlugin_97", "bos-license-formplugin", new Object[0]);
                    reason.append(message).append("\r\n");
                }
                return null;
            });
        }
        // The platform hint is added only outside public cloud, time-ignoring amount control and
        // high availability.
        if (StringUtils.isBlank(reason) && (!(publicType || ctrlAmountIgnoreTime || highAvailabilityMode))) {
            reason.append(String.format(ResManager.loadKDString("企业平台中该用户未分配%1$s（%2$s）或不存在该用户，请登录企业平台查看。",
                    "UserLicenseGroupListPlugin_75", "bos-license-formplugin", new Object[0]), allGroupIdAndName.get(groupId), groupNumber)).append("\r\n");
        }

        return reason;
    }

    /**
     * Cancels the list's import and export operations for non-administrators, with a matching
     * error notice.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        switch (operate.getOperateKey()) {
            case "importdata":
            case "importdetails":
                if (!adminUser) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无导入用户许可权限。",
                            "UserLicenseGroupListPlugin_84", "bos-license-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "exportlist":
            case "exportlistbyselectfields":
                if (!adminUser) {
                    getView().showErrorNotification(ResManager.loadKDString("非管理员，无导出用户许可权限。",
                            "UserLicenseGroupListPlugin_85", "bos-license-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            default:
                break;
        }
    }


    /**
     * 重新分配
     */
    private OperationResult reAssignUserGroup() {
        // Reassigns each selected row's user to its group again, using source 6, one group per
        // call. It reports successes as "groupId_userId: name" and builds one error entry per
        // failed user. Returns null when a check fails, after showing the tip.
        Map<Long, String> userIdAndName = new HashMap<>(16);
        Map<Long, Set<Long>> groupUsers = new HashMap<>(16);
        Map<String, List<Long>> failMessageAndIds = new HashMap<>(16);
        Map<Long, List<Long>> successAndIds = new HashMap<>(16);
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        List<Long> selectedRowIds = getSelectedRowIds();
        if (CollectionUtils.isEmpty(selectedRowIds)) {
            String message = ResManager.loadKDString("请选择需要重新分配的用户。",
                    "UserLicenseGroupListPlugin_86", "bos-license-formplugin", new Object[0]);
            getView().showTipNotification(message);
            return null;
        }
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", selectedRowIds);
        // Stays 0 when legal-person assignment is off, and is passed to addUserGroupsById in that
        // form.
        long legalPersonLId = 0L;
        if (enableLegalPersonAssign) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            String legalPersonId = getLegalpersonId();
            if ("0".equals(legalPersonId) || StringUtils.isBlank(legalPersonId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择法人公司。",
                        "UserLicenseGroupListPlugin_41", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                return null;
            }
            List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(userId);
            legalPersonLId = Long.parseLong(legalPersonId);
            if (null == adminChargeOrg || !adminChargeOrg.contains(legalPersonLId)) {
                getView().showTipNotification(ResManager.loadKDString("该管理员无当前“法人公司”的管辖权限。",
                        "UserLicenseGroupListPlugin_76", "bos-license-formplugin", new Object[0]), SHOWTIPSTIME);
                return null;
            }
        }
        int total = selectedRowIds.size();
        Map<String, Long> keyAndPk = new HashMap<>(16);
        List<Object> successId = new ArrayList<>(16);
        List<OperateErrorInfo> error = new ArrayList<>(16);
        OperationResult operationResult = new OperationResult();
        DynamicObject[] load = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP,
                "id,group,user,syncstatus,assigntime",
                qFilters);
        if (null != load && load.length > 0) {
            for (DynamicObject userLicenseGroups : load) {
                long groupId = userLicenseGroups.getLong("group.id");
                long userId = userLicenseGroups.getLong("user.id");
                long pk = userLicenseGroups.getLong("id");
                // Every loaded row is indexed by "groupId_userId"; successful pairs are removed
                // later, so only failed or userless rows remain for the update below.
                keyAndPk.put(groupId + "_" + userId, pk);
                userIdAndName.put(userId, userLicenseGroups.getString("user.name"));
                // A user id of 0 means the row has no user. Such a row becomes a "no user" error
                // and is left out of the reassignment calls.
                if (0 != userId) {
                    successAndIds.computeIfAbsent(groupId, k -> new ArrayList<>()).add(userId);
                    groupUsers.computeIfAbsent(userLicenseGroups.getLong("group.id"), k -> new HashSet<>()).add(userLicenseGroups.getLong("user.id"));
                } else {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, 0);
                    errorInfo.setTitle(RE_ASSIGN_TITLE);
                    errorInfo.setMessage(NO_USER);
                    error.add(errorInfo);
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> groupUser : groupUsers.entrySet()) {
            Long groupId = groupUser.getKey();
            Set<Long> groupIds = new HashSet<>(1);
            groupIds.add(groupId);
            Set<Long> userIds = groupUser.getValue();
            List<LicenseError> licenseErrors = UserLicenseGroupUtil.addUserGroupsById(userIds, groupIds, legalPersonLId, 6, true);
            if (!CollectionUtils.isEmpty(licenseErrors)) {
                for (LicenseError licenseError : licenseErrors) {
                    // A GROUP-type error fails every user of that group and removes the whole
                    // group from the successes. Other errors fail only the user whose id the error
                    // names.
                    if (licenseError.getErrorType() == LicenseError.LicenseErrorType.GROUP) {
                        failMessageAndIds.computeIfAbsent(licenseError.getErrorReason(), k -> new ArrayList<>()).addAll(userIds);
                        successAndIds.remove(groupId);
                    } else {
                        Long id = licenseError.getId();
                        failMessageAndIds.computeIfAbsent(licenseError.getErrorReason(), k -> new ArrayList<>()).add(id);
                        List<Long> userIdls = successAndIds.get(groupId);
                        if (!CollectionUtils.isEmpty(userIdls)) {
                            userIdls.remove(id);
                        }
                    }
                }
            }
        }
        for (Map.Entry<Long, List<Long>> successAndId : successAndIds.entrySet()) {
            Long key = successAndId.getKey();
            for (Long id : successAndId.getValue()) {
                // For example group 100 with users 1 and 2, where only user 2 fails, yields the
                // success "100_1: name" and leaves key "100_2" for the update.
                String successIdStr = key + "_" + id;
                keyAndPk.remove(successIdStr);
                successId.add(successIdStr + ": " + userIdAndName.get(id));
            }
        }
        // Rows that were not reassigned get source '6', a new assign time and sync log 0, so the
        // hyperlink handler later explains them from the assign log.
        if (!CollectionUtils.isEmpty(keyAndPk)) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("update t_lic_userlicensegroup set flicensesource = '6' , fassigntime = now() ,fsynclogid  = 0 where ");
            sql.appendIn("fid", keyAndPk.values().toArray());
            DB.execute(DBRoute.base, sql);
        }
        for (Map.Entry<String, List<Long>> failMessageAndId : failMessageAndIds.entrySet()) {
            String message = failMessageAndId.getKey();
            List<Long> ids = failMessageAndId.getValue();
            for (Long id : ids) {
                // Each error's key is the message followed by the id, and its text is
                // "name：message" when the user's name is known.
                OperateErrorInfo errorInfo = new OperateErrorInfo("error001", ErrorLevel.Error, message + id);
                errorInfo.setTitle(RE_ASSIGN_TITLE);
                String userName = userIdAndName.get(id);
                if (!StringUtils.isEmpty(userName)) {
                    errorInfo.setMessage(userName + "：" + message);
                } else {
                    errorInfo.setMessage(message);
                }
                error.add(errorInfo);
            }
        }
        operationResult.setSuccessPkIds(successId);
        operationResult.setBillCount(total);
        operationResult.setAllErrorInfo(error);
        return operationResult;
    }

    /**
     * 显示多条错误信息
     *
     * @param operationResult - 操作结果
     */
    protected void showOperationResultMulti(OperationResult operationResult, String operateName) {
        // Opens the operation-result form with counts, at most five error messages and whether
        // more exist. The full result is serialized into the page cache under "operationresult"
        // for that form.
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            } else {
                // Without bill numbers, each success entry's number is the text after its last
                // colon; "100_1: name" gives " name".
                for (Object key : operationResult.getSuccessPkIds()) {
                    String number = String.valueOf(key);
                    pkNumbers.put(key, number.substring(number.lastIndexOf(":") + 1));
                }
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = getView().getService(IPageCache.class);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        List<String> list = new ArrayList<>();
        int billCount = errorOrValidateInfos.size();
        for (int i = 0; i < billCount && i < 5; i++) {
            IOperateInfo errorInfo = errorOrValidateInfos.get(i);
            list.add(errorInfo.getMessage());
        }
        parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);
        String message = operationResult.getMessage();
        if (StringUtils.isNotBlank(message) && operationResult.getMessageType() == 1) {
            parameters.setCustomParam("message", operationResult.getMessage());
        }
        billCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        // Failures are computed as the total minus the successes; for example 4 rows with 3
        // successes give 1 failure.
        int validError = billCount - successCount;
        String title = String.format(ResManager.loadKDString("本次共操作%1$s条记录，其中成功%2$s条，失败%3$s条。", "UserLicenseGroupListPlugin_83", "bos-license-formplugin", new Object[0]), billCount, successCount, validError);
        parameters.setCustomParam("title", title);
        getView().showForm(parameters);
    }


    /**
     * Does nothing if the left list control is absent. Otherwise it installs that list's data
     * provider, adds tooltips to the total, used and warning columns, removes the unsynced column
     * and greys rows after each bind.
     */
    private void buildLicenseUserStatusList() {
        BillList groupInfoList = getControl(GROUPINFO_LIST);
        if (null == groupInfoList) {
            return;
        }
        groupInfoList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                LicenseGroupConsumeProvider licenseGroupConsumeProvider = new LicenseGroupConsumeProvider(getView());
                beforeCreateListDataProviderArgs.setListDataProvider(licenseGroupConsumeProvider);
            }
        });
        groupInfoList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
                List<IListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
                if (!CollectionUtils.isEmpty(listColumns)) {
                    for (Iterator<IListColumn> iterator = listColumns.iterator(); iterator.hasNext();) {
                        IListColumn listColumn = iterator.next();
                        if (null == listColumn || !(listColumn instanceof ListColumn)) {
                            continue;
                        }
                        ListColumn column = (ListColumn) listColumn;
                        String fieldKey = column.getFieldKey();
                        if (GROUP_TOTAL.equals(fieldKey)) {
                            column.setCtlTips(getGroupTips(ResManager.loadKDString("许可购买的总数",
                                    "UserLicenseGroupListPlugin_93", "bos-license-formplugin", new Object[0])));
                        } else if (GROUP_USED.equals(fieldKey)) {
                            column.setCtlTips(getGroupTips(ResManager.loadKDString("所有数据中心已使用的总和",
                                    "UserLicenseGroupListPlugin_94", "bos-license-formplugin", new Object[0])));
                        } else if (GROUP_UNSYNC.equals(fieldKey)) {
                            iterator.remove();
                        } else if (GROUP_WARN.equals(fieldKey)) {
                            column.setCtlTips(getGroupTips(ResManager.loadKDString("当前数据中心分配异常的数据",
                                    "UserLicenseGroupListPlugin_99", "bos-license-formplugin", new Object[0])));
                        }
                    }
                }
            }
        });
        groupInfoList.addAfterBindDataListener(new AfterBindDataListener() {
            @Override
            public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
                refreshNoEffectGroupStyle(groupInfoList);
            }
        });
    }

    /**
     * 将未生效的分组行置灰
     */
    private void refreshNoEffectGroupStyle(BillList billList) {
        // The "colorColumn" page cache holds the row indexes of groups not yet in effect; the name
        // and count cells of each such row are drawn grey.
        if (null == billList) {
            return;
        }
        String greyColumnJson = getPageCache().get("colorColumn");
        if (StringUtils.isEmpty(greyColumnJson)) {
            return;
        }
        List<Integer> greyColumn = (List<Integer>) SerializationUtils.fromJsonString(greyColumnJson, List.class);
        if (!CollectionUtils.isEmpty(greyColumn)) {
            List<CellStyle> cellStyles = new ArrayList<>(greyColumn.size());
            for (int count : greyColumn) {
                cellStyles.addAll(greyItems(count, new String[] { "group_name", GROUP_TOTAL, GROUP_USED,
                        GROUP_UNSYNC, GROUP_WARN }));
            }
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * Builds one grey style for each listed field on a single row.
     */
    private List<CellStyle> greyItems(int count, String[] fieldKeys) {
        List<CellStyle> items = new ArrayList<>(5);
        for (String fieldKey : fieldKeys) {
            CellStyle item = new CellStyle();
            item.setFieldKey(fieldKey);
            item.setForeColor("grey");
            item.setRow(count);
            items.add(item);
        }
        return items;
    }

    /**
     * 刷新页签上的数量
     */
    private void refreshTabName() {
        // Only the used count (index 0) and the warning count (index 2) reach the captions; the
        // unsynced count is computed but not shown.
        String[] tabCount = getTabCount();
        TabPage tp = getControl(USED_UNUSED_TAB);
        tp.setText(new LocaleString(String.format(ResManager.loadKDString("已使用（%1$s）",
                "UserLicenseGroupListPlugin_92", "bos-license-formplugin", new Object[0]), tabCount[0])));
        tp = getControl(WARN_TAB);
        tp.setText(new LocaleString(String.format(ResManager.loadKDString("异常（%1$s）",
                "UserLicenseGroupListPlugin_82", "bos-license-formplugin", new Object[0]), tabCount[2])));
    }

    /**
     * Sums each count over all groups of the current data center; null entries are skipped, and an
     * empty map gives "0" for all three.
     */
    private String[] getTabCountFromCurrDB() {
        int usedCount = 0;
        int unSyncCount = 0;
        int warnCount = 0;
        Map<String, List<Integer>> currDataCenterCount = getCurrDataCenterCount();
        if (!CollectionUtils.isEmpty(currDataCenterCount)) {
            for (Map.Entry<String, List<Integer>> countInfo : currDataCenterCount.entrySet()) {
                Integer usedCountByGroup = countInfo.getValue().get(0);
                if (null != usedCountByGroup) {
                    usedCount += usedCountByGroup;
                }
                Integer unSyncCountByGroup = countInfo.getValue().get(1);
                if (null != unSyncCountByGroup) {
                    unSyncCount += unSyncCountByGroup;
                }
                Integer warnCountByGroup = countInfo.getValue().get(2);
                if (null != warnCountByGroup) {
                    warnCount += warnCountByGroup;
                }
            }
        }
        return new String[] { String.valueOf(usedCount), String.valueOf(unSyncCount), String.valueOf(warnCount) };
    }

    /**
     * Counts only the selected groups. With no selection and no company filter (assignment off or
     * "all"), every group is counted. With no selection but a specific company, the groups
     * currently in the left list are counted. For example selected groups with [3,1,2] and [5,0,1]
     * give used 8 and warning 3.
     */
    private String[] getTabCount() {
        Object[] selectKey = getSelectKey();
        int usedCount = 0;
        int unSyncCount = 0;
        int warnCount = 0;

        // 既没有选中也没有开启法人，直接加
        if (null == selectKey && (!UserLicenseGroupUtil.isEnableLegalPersonAssign() || "0".equals(getLegalpersonId()))) {
            return getTabCountFromCurrDB();
        }
        // 如果开启法人，只选中了法人时还是需要重新计算
        if (null == selectKey) {
            Map<String, Map<String, String>> allGroupInfos = getAllGroupInfos();
            if (CollectionUtils.isEmpty(allGroupInfos)) {
                return new String[] { String.valueOf(usedCount), String.valueOf(unSyncCount), String.valueOf(warnCount) };
            }
            selectKey = allGroupInfos.keySet().toArray();
        }
        Map<String, List<Integer>> currDataCenterCount = getCurrDataCenterCount();
        for (Object key : selectKey) {
            List<Integer> counts = currDataCenterCount.get(String.valueOf(key));
            if (!CollectionUtils.isEmpty(counts)) {
                Integer used = counts.get(0);
                Integer unSync = counts.get(1);
                Integer warn = counts.get(2);
                if (null != used) {
                    usedCount += used;
                }
                if (null != unSync) {
                    unSyncCount += unSync;
                }
                if (null != warn) {
                    warnCount += warn;
                }
            }
        }
        return new String[] { String.valueOf(usedCount), String.valueOf(unSyncCount), String.valueOf(warnCount) };
    }

    /**
     * Fills the legal-person combo with the corporate orgs this admin manages, sorted by name. Top
     * administrators get a leading "all" item with value "0" that is also chosen by default, while
     * other admins default to their first company. The "isloadedLegalData" flag stops
     * getLegalpersonId from building the combo again.
     */
    private void createComboEdit() {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(userId);
        List<Map<String, Object>> corporateOrg = OrgUnitServiceHelper.getCorporateOrg(false);
        List<Long> ids = new ArrayList<>(corporateOrg.size());
        for (Map<String, Object> map : corporateOrg) {
            Long id = (Long) map.get("id");
            if (adminChargeOrg.contains(id)) {
                ids.add(id);
            }
        }
        // 获取法人公司设置下拉框
        ComboEdit legalPersonFields = getControl(LEGALPERSON);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_org", "name,id",
                new QFilter[] { new QFilter("id", "in", ids) }, "name asc");
        List<ComboItem> propertyItems = new ArrayList<>(ids.size());
        // 判断是客户管理员或是超管
        Set<Long> userIds = getTopAdminUsers();
        if (userIds.contains(userId)) {
            ComboItem defaultItem = new ComboItem();
            defaultItem.setId("0");
            defaultItem.setValue("0");
            defaultItem.setCaption(new LocaleString(ResManager.loadKDString("全部", "UserLicenseGroupListPlugin_38",
                    "bos-license-formplugin", new Object[0])));
            propertyItems.add(defaultItem);
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("id");
            String name = dynamicObject.getString("name");
            ComboItem comboItem = new ComboItem();
            comboItem.setId(id);
            comboItem.setValue(id);
            comboItem.setCaption(new LocaleString(name));
            propertyItems.add(comboItem);
        }
        legalPersonFields.setComboItems(propertyItems);

        getView().getPageCache().put("isloadedLegalData", "true");
        // 默认选中第一个
        if (userIds.contains(userId)) {
            getModel().setValue(LEGALPERSON, "0");
            getView().getPageCache().put("legalpersonId", "0");
        } else if (!propertyItems.isEmpty()) {
            String id = propertyItems.get(0).getId();
            getModel().setValue(LEGALPERSON, id);
            getView().getPageCache().put("legalpersonId", id);
        }
        getView().updateView(LEGALPERSON);
    }

    /**
     * 获取当前选中法人公司的id
     */
    private String getLegalpersonId() {
        // Reads the selected legal person, and builds the combo lazily on first use when
        // assignment is on and nothing is chosen yet. The flag set by createComboEdit makes the
        // recursive call return directly. Returns null when the feature is off and no value is
        // set.
        Object legalPersonIdObj = getModel().getValue(LEGALPERSON);
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (enableLegalPersonAssign && null == legalPersonIdObj && StringUtils.isBlank(getPageCache().get("isloadedLegalData"))) {
            getView().setVisible(true, LEGALPERSON, FLEX_NAME, LICENSEREPORT, "org.name");
            createComboEdit();
            getView().updateView();
            return getLegalpersonId();
        }
        return (String) legalPersonIdObj;
    }

    /**
     * 用户许可分组列表的数据：实体的行，分组名取本插件的许可分组名（有则替换）
     */
    private class UserLicenseGroupListDataProvider extends ListDataProvider {
        /**
         * Each loaded page of rows gets its group name replaced by the name in licenseGroup when
         * one exists; a null map or a missing id leaves the row's name as loaded.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows != null && licenseGroup != null) {
                for (DynamicObject row : rows) {
                    String name = licenseGroup.get(row.getString("group.id"));
                    if (name != null) {
                        row.set("group.name", name);
                    }
                }
            }
            return rows;
        }
    }
}
