/*
 * Drives a four-tab wizard that compares the installed license with a trial-calculated new one and
 * then makes the new one take effect. When the form opens it takes a read lock on the license
 * cache for its page. It builds two panels of products, lease dates and group dates from the
 * installed and trial tables, and caches the localized group names for each side in the page
 * cache. Two bill lists use inner data providers that rebuild their rows on every page request:
 * one compares group totals and assigned counts, the other compares each user's group and status.
 * Confirming may back up a snapshot, restores the trial inside a new transaction and then shows
 * the result tab.
 */
package kd.bos.license.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.drew.lang.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.report.CellStyle;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseExpireUtil;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.LicenseUpdateUtil;
import kd.bos.license.util.LicenseUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.message.api.SmsUsingQuantities;

public class UpdateLicenseFormPlugin extends AbstractFormPlugin {

    /**
     * 系统环境记录日志
     */
    private static Log logger = LogFactory.getLog(UpdateLicenseFormPlugin.class);

    /**
     * 许可分组名称
     */
    public static final String GROUP_NAME = "group_name";

    /**
     * 授权资源数量 更新前
     */
    public static final String LICENSEASSIGN_NOW = "licenseassign_now";
    /**
     * 授权资源数量 更新后
     */
    public static final String LICENSEASSIGN_NEW = "licenseassign_new";
    /**
     * 授权占用情况 备注
     */
    public static final String LICENSEASSIGN_REMARK = "licenseassign_remark";
    /**
     * 成员信息 序号
     */
    public static final String SEQ = "serial_number";
    /**
     * 成员信息 姓名
     */
    public static final String USER_NAME = "user_name";
    /**
     * 成员信息 手机
     */
    public static final String USER_PHONE = "user_phone";
    /**
     * 成员信息 邮箱
     */
    public static final String USER_EMAIL = "user_email";
    /**
     * 成员信息 使用分组名称-修改前
     */
    public static final String GROUP_NAME_NOW = "group_name_now";
    /**
     * 成员信息 使用分组-修改后
     */
    public static final String GROUP_NAME_NEW = "group_name_new";
    /**
     * 成员信息 使用状态-修改前
     */
    public static final String USERSYNSTATUS_NOW = "user_synstatus_now";
    /**
     * 成员信息 使用状态-修改后
     */
    public static final String USERSYNSTATUS_NEW = "user_synstatus_new";
    /**
     * 下一页按钮
     */
    public static final String NEXT_PAGE = "btnok";
    /**
     * 关闭按钮
     */
    public static final String CLOSE_BUTTON = "close_button";
    /**
     * 上一页按钮
     */
    public static final String LAST_PAGE = "lastpage";
    /**
     * 确认更新按钮
     */
    public static final String CONFIRM_UPDATE = "confirm_update";
    /**
     * 取消按钮
     */
    public static final String BTN_CANCEL = "btncancel";
    /**
     * 仅显示有差异的资源
     */
    public static final String SHOWASSIGN_DIF = "showassigndif";
    /**
     * 仅显示有差异的用户状态
     */
    public static final String SHOWSTATUS_DIF = "showstatusdif";
    /**
     * tab页
     */
    public static final String TAB = "tabap";
    /**
     * 搜索控件
     */
    public static final String FILTER_CONTAINER = "filtercontainerap";
    /**
     * 单据模型
     */
    public static final String ENTITY = "lic_licensenewandnow";
    /**
     * 更新成功提示
     */
    public static final String UPDATE_MESSAGE = "updatesuccess";
    /**
     * 成功图片
     */
    public static final String SUCCESS_ICON = "vectorap";
    /**
     * 失败图片
     */
    public static final String ERROR_ICON = "vectoraperror";
    /**
     * 动态控件key前缀
     */
    public static final String LICENSE_UP = "license_up";

    /**
     * Tab keys in wizard order. A position in this list is the number stored as pageCount and
     * passed to activeTab, so 0 is the group comparison tab and 3 is the update result tab.
     * Reordering the list changes which tab the next and previous buttons reach.
     */
    private static final List<String> tabList = Arrays.asList("lic_groupdif", "lic_assigndif", "lic_userstatusdif", "lic_updateresult");

    /**
     * Languages that getLangName returns directly, without checking that t_lic_group_l holds rows
     * for them.
     */
    private static final List<String> langNamelist = Arrays.asList("zh_CN", "zh_TW");

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // When the parent view's string form contains the notice form id, that parent is closed as
        // well and the close action is sent to it. The read lock taken in preOpenForm is then
        // released by page id; updateLicense may already have released it.
        IFormView parentView = getView().getParentView();
        if (null != parentView && parentView.toString().contains("lic_license_upnotice")) {
            parentView.close();
            getView().sendFormAction(parentView);
        }
        LicenseCache.releaseReadLock(getView().getPageId());
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the next, previous and confirm buttons are routed to click; the cancel and close
        // buttons are not registered here.
        this.addClickListeners(new String[]{NEXT_PAGE, LAST_PAGE, CONFIRM_UPDATE});
        this.addSelectTabListener();
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Toggling either checkbox changes what that list's provider returns, so the list goes
        // back to page 1 before it refreshes. The assign list is then recolored, because setColor
        // reads the row indexes that the refresh caches.
        if (SHOWASSIGN_DIF.equals(propertyName)) {
            BillList billlist = this.getControl("billlistap_assign");
            billlist.setPageIndex(1);
            billlist.refresh();
            setColor(billlist);
        } else if (SHOWSTATUS_DIF.equals(propertyName)) {
            BillList billlist = this.getControl("billlistap_userstatus");
            billlist.setPageIndex(1);
            billlist.refresh();
        }
    }

    /**
     * 判断当前是否空白证书
     *
     * @return
     */
    private boolean isBlankLicense() {
        // The query only checks whether a first row exists, so the method returns true exactly
        // when t_lic_license has no rows.
        Boolean hasLicense = DB.query(DBRoute.base, "select fid from t_lic_license ", rs -> rs.next());
        return !hasLicense;
    }

    /**
     * 判断空白证书快照是否不存在
     *
     * @return
     */
    private boolean isBlankSnapshotMissing() {
        // True when no snapshot row of type '0' exists. Together with isBlankLicense, this decides
        // whether showLicenseUpdateConfirm shows the backup dialog and whether coverSnapShot
        // forces a backup.
        Boolean hasBlankSnapshot = DB.query(DBRoute.base, "select FDATA from T_LIC_Snapshot where fsnapshottype = '0' ", rs -> rs.next());
        return !hasBlankSnapshot;
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Button source = (Button) evt.getSource();
        String clickKey = source.getKey();
        // Confirm is checked on its own. The next and previous branches below move one step from
        // pageCount, which both the tab listener and activeTab keep current.
        if (CONFIRM_UPDATE.equals(clickKey)) {
            showLicenseUpdateConfirm();
        }
        if (NEXT_PAGE.equals(clickKey)) {
            // A missing pageCount means the first tab, so next goes to index 1. activeTab's bounds
            // check ignores any move past index 3 or below 0.
            String pageCount = getPageCache().get("pageCount");
            if (StringUtils.isEmpty(pageCount)) {
                pageCount = "0";
            }
            int currTab = Integer.parseInt(pageCount) + 1;
            activeTab(currTab);
        } else if (LAST_PAGE.equals(clickKey)) {
            String pageCount = getPageCache().get("pageCount");
            if (StringUtils.isEmpty(pageCount)) {
                pageCount = "0";
            }
            int currTab = Integer.parseInt(pageCount) - 1;
            activeTab(currTab);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The lock is keyed by the same page id that beforeClosed and updateLicense later release.
        // If the lock cannot be taken, the form does not open and the user sees the localized busy
        // message.
        if (!LicenseCache.requireReadLock(e.getFormShowParameter().getPageId())) {
            e.setCancelMessage(ResManager.loadKDString("新许可正在试算，请稍后再尝试。", "UpdateLicenseFormPlugin_29", "bos-license-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // The column and data-provider listeners are registered here, so they are in place when
        // the lists create their columns and providers. getLangName is called only to fill the
        // langName page cache, and its return value is dropped.
        buildLicenseAssignList();
        buildLicenseUserStatusList();
        addSearchFilterContainerListener();
        getLangName();
    }

    /**
     * 显示更新确认
     */
    private void showLicenseUpdateConfirm() {
        // With no installed license, or with no blank snapshot, the update runs at once without
        // asking. In the second case coverSnapShot still forces a backup when a license exists.
        // Otherwise a modal backup-choice form opens, and closedCallBack continues under the
        // action id updateConfirm.
        if (isBlankLicense() || isBlankSnapshotMissing()) {
            updateLicense(false);
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("lic_license_backup");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("确认更新", "UpdateLicenseFormPlugin_27", "bos-license-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "updateConfirm"));
        getView().showForm(formShowParameter);
    }

    /**
     * 关闭事件回调
     *
     * @param c 回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        super.closedCallBack(c);
        String actionId = c.getActionId();
        // The modal returns one of two literal strings: the first updates without a requested
        // backup, and the second backs up first. Any other return value, including null, does
        // nothing.
        if ("updateConfirm".equals(actionId)) {
            Object returnData = c.getReturnData();
            if ("dierctUpdate".equals(returnData)) {
                updateLicense(false);
            } else if ("backUpAndUpdate".equals(returnData)) {
                updateLicense(true);
            }
        }
    }

    /**
     * 确认更新，生效新证书
     *
     * @param isCoverSnapShot 是否覆盖原有空白证书快照
     */
    private void updateLicense(boolean isCoverSnapShot) {
        // The work runs in its own new transaction, so an exception rolls back the snapshot backup
        // and the trial restore together. The read lock is released before restoreTrial runs. Tab
        // 3 is activated afterwards whether the restore succeeds, fails or throws.
        TXHandle h = TX.requiresNew("updateLicense");
        try {
            LicenseCache.releaseReadLock(getView().getPageId());
            //按需备份快照
            coverSnapShot(isCoverSnapShot);
            //持久license
            if (!LicenseSnapshotEngine.restoreTrial()) {
                // A false result hides the success icon and replaces the default success text from
                // beforeBindData with the failure message, leaving only the error icon visible.
                getView().setVisible(false, SUCCESS_ICON);
                getModel().setValue(UPDATE_MESSAGE, ResManager.loadKDString("更新许可发生异常，请稍后重试。", "UpdateLicenseFormPlugin_0", "bos-license-formplugin"));
            } else {
                //清除license trial表
                LicenseUpdateUtil.clearTrialTable();
                //更新到期提醒状态
                LicenseExpireUtil.updateExpireNoticeStatus();
                //删除新版本缓存
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap());
                // After a successful restore, the trial table, the expiry notice state and the
                // trial cache are cleared in that order. The error icon is then hidden, so only
                // the success icon remains.
                getView().setVisible(false, ERROR_ICON);
            }
        } catch (Exception e) {
            h.markRollback();
        } finally {
            h.close();
        }
        //激活更新结果
        activeTab(3);
    }

    /**
     * 页面数据绑定前
     *
     * @param e 事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Starts with the first tab's button set, where only next and cancel stay visible,
        // matching the lic_groupdif case of the tab listener. Filling the group panels here also
        // writes the licenseGroups page cache, which both list providers read later.
        getView().setVisible(false, CLOSE_BUTTON, CONFIRM_UPDATE, LAST_PAGE, SHOWASSIGN_DIF, SHOWSTATUS_DIF);
        insertLicenseGroupTotalInfo();
        getView().updateView(tabList.get(0));
        // The update message starts as the success text, and updateLicense overwrites it only when
        // restoreTrial fails.
        getModel().setValue(UPDATE_MESSAGE, ResManager.loadKDString("更新成功", "UpdateLicenseFormPlugin_17", "bos-license-formplugin"));
        getView().updateView(UPDATE_MESSAGE);
    }

    /**
     * 获取授权分类更新前后情况，并加载到更新前后。
     */
    private void insertLicenseGroupTotalInfo() {
        //获取更新前后数据 now.before 现在 new.after 更新后
        insertFlexControl("update_beforediv", loadLicenseInfo("now"));
        // The now side is loaded before the new side. Each loadLicenseInfo call merges its group
        // names into the licenseGroups page cache, so after both calls the cache holds a now map
        // and a new map.
        insertFlexControl("update_afterdiv", loadLicenseInfo("new"));
    }

    /**
     * 加载分组并转换成control，添加到控件中。
     *
     * @param flexKey 控件key
     * @param license license信息
     */
    private void insertFlexControl(String flexKey, Collection<LicenseGroupDif> license) {
        // The key counter runs across all licenses, so every control generated for one container
        // gets a distinct license_up key. Example: one license with two groups yields license_up1
        // for the name, license_up2 for the lease row, license_up3 to license_up6 for the group
        // label pairs and license_up7_flex for the spacer. The next license starts at license_up8.
        int key = 0;
        Container flexBefore = this.getControl(flexKey);
        List<Map<String, Object>> items = new ArrayList<>(36);
        for (LicenseGroupDif licenseInfo : license) {
            //license名称
            items.add(createLicenseName(LICENSE_UP + (++key), licenseInfo.getLicenseName()));
            //租赁日期
            items.add(createLicenseInfo(LICENSE_UP + (++key), licenseInfo.getLeaseDate()));
            //分组，数量与时间
            Map<String, String> groupInfos = licenseInfo.getGroupInfo();
            for (Map.Entry<String, String> groupInfo : groupInfos.entrySet()) {
                //分组
                items.add(createLicenseGroup(LICENSE_UP + (++key), groupInfo.getKey()));
                //分组日期
                items.add(createLicenseGroupDate(LICENSE_UP + (++key), groupInfo.getValue()));
            }
            items.add(createFlex(LICENSE_UP + (++key)));
        }
        // All generated controls are added in a single call, in the order they were built.
        flexBefore.addControls(items);
    }

    /**
     * 创建一个label控件，并将控件变为数据对象。
     *
     * @param key      key
     * @param text     内容
     * @param width    宽
     * @param height   高
     * @param weight   字体权重
     * @param color    颜色
     * @param fontSize 字体大小
     * @return 控件对象
     */
    private Map<String, Object> createTabControl(String key, String text, String width,
                                                 String height, String weight, String color,
                                                 int fontSize) {
        // Returns an empty map for a blank key, so the caller adds an empty item in place of a
        // label. A blank width or height leaves that size unset, while weight, color and font size
        // are always applied.
        LabelAp labelAp = new LabelAp();
        if (StringUtils.isBlank(key)) {
            return Collections.emptyMap();
        }
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        labelAp.setFontWeight(weight);
        if (!StringUtils.isBlank(width)) {
            labelAp.setWidth(new LocaleString(width));
        }
        if (!StringUtils.isBlank(height)) {
            labelAp.setHeight(new LocaleString(height));
        }
        labelAp.setForeColor(color);
        labelAp.setFontSize(fontSize);
        return labelAp.createControl();
    }

    /**
     * 创建分组license名称控件
     *
     * @param key  控件key
     * @param name 内容
     * @return 控件对象
     */
    private Map<String, Object> createLicenseName(String key, String name) {
        // Title label for a product: 416px wide, the same width as the spacer flex, in weight 600
        // at size 14.
        return createTabControl(key, name, "416px", "37px",
                "600", "#212121", 14);
    }

    /**
     * 创建弹性盒子网格，并将控件变为数据对象
     *
     * @param key 控件key
     * @return 控件对象
     */
    private Map<String, Object> createFlex(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // The spacer's key gets a _flex suffix, so it does not collide with the label that uses
        // the bare key.
        flexPanelAp.setKey(key + "_flex");
        flexPanelAp.setHeight(new LocaleString("30px"));
        flexPanelAp.setWidth(new LocaleString("416px"));
        return flexPanelAp.createControl();
    }

    /**
     * 创建分组控件，并将控件变为数据对象
     *
     * @param key  控件key
     * @param name 内容
     * @return 控件对象
     */
    private Map<String, Object> createLicenseGroup(String key, String name) {
        // The 220px group label and the 142px date label from createLicenseGroupDate match the
        // widths of the lease-date row's two labels, so the group rows line up under it.
        return createTabControl(key, name, "220px", "36px",
                "400", "#666666", 12);
    }

    /**
     * 创建分组日期控件，并将控件变为数据对象
     *
     * @param key  控件key
     * @param name 内容
     * @return 控件对象
     */
    private Map<String, Object> createLicenseGroupDate(String key, String name) {
        return createTabControl(key, name, "142px", "36px",
                "400", "#212121", 12);
    }

    /**
     * 创建license租赁日期网格
     *
     * @param tabKey tabKey
     * @param date   日期
     * @return 日期网格控件对象
     */
    private Map<String, Object> createLicenseInfo(String tabKey, String date) {
        // Builds a wrapping row panel keyed tabKey_flex. It holds a fixed localized caption label
        // keyed tabKey and the date label keyed tabKey_date, pushed to opposite ends by
        // space-between. The bottom border and margin separate this row from the group rows that
        // follow.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabKey + "_flex");
        flexPanelAp.setDirection("row");
        flexPanelAp.setJustifyContent("space-between");
        flexPanelAp.setWrap(true);
        Style style = new Style();
        Border border = new Border();
        border.setBottom("1px solid #E5E5E5");
        style.setBorder(border);
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        LabelAp tipAp = new LabelAp();
        tipAp.setKey(tabKey);
        tipAp.setName(new LocaleString(ResManager.loadKDString("租赁日期", "UpdateLicenseFormPlugin_26",
                "bos-license-formplugin")));
        tipAp.setFontWeight("400");
        tipAp.setFontSize(12);
        tipAp.setForeColor("#666666");
        tipAp.setWidth(new LocaleString("220px"));
        tipAp.setHeight(new LocaleString("26px"));
        LabelAp dateAp = new LabelAp();
        dateAp.setKey(tabKey + "_date");
        dateAp.setName(new LocaleString(date));
        dateAp.setFontWeight("400");
        dateAp.setFontSize(12);
        dateAp.setForeColor("#212121");
        dateAp.setWidth(new LocaleString("142px"));
        dateAp.setHeight(new LocaleString("26px"));
        flexPanelAp.getItems().add(tipAp);
        flexPanelAp.getItems().add(dateAp);
        return flexPanelAp.createControl();
    }

    /**
     * 获取语言名称
     *
     * @return 语言名称
     */
    private String getLangName() {
        try {
            // Resolution order: the request language if it is in langNamelist, then the value
            // cached in the page, then a database check that t_lic_group_l has rows for that
            // locale. A locale without rows caches zh_CN, so later calls skip the query. Any
            // exception is logged and the method falls back to zh_CN.
            String localName = RequestContext.get().getLang().name();
            if (langNamelist.contains(localName)) {
                return localName;
            }
            String langName = getView().getPageCache().get("langName");
            if (!StringUtils.isEmpty(langName)) {
                return langName;
            }
            // The locale name is formatted into the SQL text, and top 1 limits the check to one
            // row.
            Boolean isExist = DB.query(DBRoute.base, String.format("select top 1 fid from t_lic_group_l where flocaleid = '%s'", localName), rs -> rs.next());
            if (isExist) {
                getView().getPageCache().put("langName", localName);
                return localName;
            }
            getView().getPageCache().put("langName", "zh_CN");
        } catch (Exception e) {
            logger.error("获取langName出错，默认中文显示。", e);
        }
        return "zh_CN";
    }

    /**
     * 查询当前分组的详情
     *
     * @param type now,new 查询当前分组详情，或试算后分组详情
     * @return 所有授权分组
     */
    private Collection<LicenseGroupDif> loadLicenseInfo(String type) {
        /**
         * true ： 当前环境为ISV
         */
        boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
        /**
         * ISV 审核时需要 显示的分组，和内部服务群
         */
        List<Long> allShowGroupId = new ArrayList<>(16);

        // In an OEM environment, only the ISV groups plus the group ids returned by
        // getLicenseGroup("1") are shown, and ids that do not parse as a long are skipped. Outside
        // OEM the list stays empty and no group filter is added to the SQL.
        if (isOEM) {
            allShowGroupId = LicenseGroupUtil.getAllIsvGroupId();
            Set<String> groupIds = LicenseGroupUtil.getLicenseGroup("1").keySet();
            if (!CollectionUtils.isEmpty(groupIds)) {
                //转换
                for (String groupId : groupIds) {
                    try {
                        allShowGroupId.add(Long.parseLong(groupId));
                    } catch (Exception e) {
                        //继续
                    }
                }
            }
        }
        String licenseTable;
        String licenseDetailTable;
        // Any type other than new reads the installed tables, so now and unrecognized values
        // behave the same.
        if ("new".equalsIgnoreCase(type)) {
            licenseTable = "t_lic_license_trial";
            licenseDetailTable = "t_lic_licDetail_trial";
        } else {
            licenseTable = "t_lic_license";
            licenseDetailTable = "t_lic_licensedetail";
        }
        Map<String, String> productIdToName = new HashMap<String, String>(16);
        //查询产品名
        Map<Object, DynamicObject> licProd = BusinessDataServiceHelper.loadFromCache("lic_prod",
                "productid,name", null);

        // Product display names come from the cached lic_prod entity, keyed by productid. A blank
        // localized name falls back to the English value. Products with neither are left out, so
        // those rows use their own software name.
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
        String langName = getLangName();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Keyed by display license name. Because it is a LinkedHashMap, the panels keep the SQL
        // order (localized product name, then product number), and rows that share a display name
        // merge into one entry.
        Map<String, LicenseGroupDif> result = new LinkedHashMap<>(2);
        StringBuilder licenseSql = new StringBuilder();
        // Each license row joins its ISV product and the product name in the chosen language. The
        // left outer joins keep licenses that have no product or no translated name, leaving
        // licensename null.
        licenseSql.append("select g.fid licenseid,g.fproductid productId,pl.fname licensename,g.fname softwarename ,"
                + "g.fproductversion productversion ,g.factivedate licenseactivedate,g.fexpdate licenseexpdate from ").append(licenseTable).
                append(" g left outer join t_lic_isvprod p ").append(" on p.fid = g.fprodid left outer join t_lic_isvprod_l pl on "
                        + "pl.fid = p.fid and ").append(String.format(" pl.flocaleid  = '%s' ", langName)).
                append(" order by pl.fname,g.fproductno");
        SqlBuilder groupSql = new SqlBuilder();
        // Group detail rows join t_lic_group for the type and t_lic_group_l for the localized
        // name. The inner join drops detail rows whose group is missing.
        groupSql.append("select a.fid licenseid,a.fgroupid groupid ,a.ftotalcount totalcount,b.ftype grouptype,c.fname groupname," +
                "a.fbegindate groupbegindate,a.fenddate groupenddate  from ").append(licenseDetailTable).
                append(" a inner join t_lic_group  b on a.fgroupid = b.fid join t_lic_group_l c on b.fid = c.fid and ").
                append(String.format(" c.flocaleid  = '%s' ", langName));
        // The WHERE clause is added only when there is a filter list; otherwise the statement goes
        // from the join condition straight to the ORDER BY.
        if (isOEM && !CollectionUtils.isEmpty(allShowGroupId)) {
            groupSql.append(" WHERE ");
            //分组
            groupSql.appendIn(" a.fgroupid ", allShowGroupId.toArray());
        }
        groupSql.append("order by grouptype,groupid");
        // The two data sets are left-joined in memory on licenseid. This gives one row per license
        // and group, or one row with null group fields for a license without details. The
        // try-with-resources closes all three data sets. An empty join returns an empty list and
        // leaves the page cache untouched.
        try (
                DataSet selectLicenseInfo = DB.queryDataSet("select_lic_license",
                        DBRoute.base, licenseSql.toString());
                DataSet selectLicenseGroupInfo = DB.queryDataSet("selectLicenseGroupInfo", DBRoute.base, groupSql);
                //left join,licensegroup
                DataSet licenseInfoDS = selectLicenseInfo.leftJoin(selectLicenseGroupInfo).on("licenseid", "licenseid").
                        select(new String[]{"productId", "licenseid", "softwarename", "licensename", "groupid", "totalcount",
                                "grouptype", "groupname", "productversion",
                                "licenseactivedate", "licenseexpdate", "groupbegindate", "groupenddate"}).
                        finish()
        ) {
            if (null == licenseInfoDS || licenseInfoDS.isEmpty()) {
                return Collections.emptyList();
            }
            //设置分组名称
            Map<String, Map<String, String>> licenseVersionGroupNamesMap = new HashMap<>(2);
            //获取分组
            for (Row row : licenseInfoDS) {
                // For each row, the software name prefers the lic_prod name, and the group name
                // prefers the version-specific name from getLicenseGroup over the localized table
                // name.
                String productId = row.getString("productId");
                //使用扩展过后的产品名字
                String softwareName = productIdToName.get(productId);
                String productversion = row.getString("productversion");
                String groupid = row.getString("groupid");
                Map<String, String> groupIdAndname = LicenseGroupUtil.getLicenseGroup(productversion, null);
                if (StringUtils.isBlank(softwareName)) {
                    softwareName = row.getString("softwarename");
                }
                String licenseName = row.getString("licensename");
                //租赁日期
                String leaseDate = sdf.format(row.getDate("licenseactivedate")) + " " + ResManager.loadKDString("至", "LicenseDetailListPlugin_51", "bos-license-formplugin") + " " + getStringDate(row.getDate("licenseexpdate"));
                //分组名称
                String groupName = groupIdAndname.get(row.getString("groupid"));
                //分组时间
                StringBuilder groupDate = new StringBuilder();
                if (StringUtils.isEmpty(groupName)) {
                    groupName = row.getString("groupname");
                }
                // Group names are stored by group id under this call's type, now or new.
                // getUserLicenseGroupData and queryLicenseGroupInfo read them back from the page
                // cache with the same keys.
                licenseVersionGroupNamesMap.computeIfAbsent(type, k -> new HashMap<>()).put(groupid, groupName);
                //分组总数量
                String groupTotalCount = row.getString("totalcount");
                //分组类型
                String groupType = row.getString("grouptype");
                //产品名不为空时使用产品名，包含 kingdee eas nextcloud 时展示为金蝶云·苍穹
                if (StringUtils.isNotEmpty(softwareName)) {
                    // A software name containing the fixed marker substring is replaced by a
                    // localized display name. Any other non-empty software name replaces the
                    // license name. An empty one keeps the localized product name from the SQL.
                    if (softwareName.contains("kingdee eas nextcloud")) {
                        licenseName = ResManager.loadKDString("金蝶云·苍穹", "LicenseDetailListPlugin_26", "bos-license-formplugin");
                    } else {
                        licenseName = softwareName;
                    }
                }
                //添加到licencseName
                LicenseGroupDif licenseGroupDif = result.computeIfAbsent(licenseName, k -> new LicenseGroupDif());
                //添加到licenseName 版本
                licenseGroupDif.setLicenseName(licenseName + " V" + productversion);
                // The license name plus " V" and the version, and the lease date, are rewritten
                // for every row that maps to this entry, so the values from the last row remain.
                licenseGroupDif.setLeaseDate(leaseDate);
                Map<String, String> groupInfo = licenseGroupDif.getGroupInfo();
                //分组类型为2时不显示数量
                if ("2".equals(groupType)) {
                    groupName = groupName + "\r\n";
                } else {
                    groupName = groupName + "(" + groupTotalCount + ")" + "\r\n";
                }
                groupDate.append(sdf.format(row.getDate("groupbegindate"))).append(" ").
                        append(ResManager.loadKDString("至", "LicenseDetailListPlugin_51", "bos-license-formplugin")).
                        append(" ").append(getStringDate(row.getDate("groupenddate"))).append("\r\n");
                // Group entries are keyed by the decorated name, so two rows with the same name
                // and count under one license keep only the later date range. Example: group A of
                // any type other than 2 with totalcount 50 gets the key "A(50)" plus CRLF. Its
                // value is the begin date, the localized separator and the end date in yyyy-MM-dd,
                // then CRLF.
                groupInfo.put(groupName, groupDate.toString());
            }
            //系统分组名称 存入绑定到Page缓存
            String licenseGroups = getPageCache().get("licenseGroups");
            // The cached map is merged after this call's map is built, so an entry already cached
            // for the same type replaces the fresh one. The first call stores now, and the second
            // adds new.
            if (!StringUtils.isEmpty(licenseGroups)) {
                Map<String, Map<String, String>> licenseGroupNames = (Map) SerializationUtils.fromJsonString(licenseGroups, Map.class);
                licenseVersionGroupNamesMap.putAll(licenseGroupNames);
            }
            getPageCache().put("licenseGroups", SerializationUtils.toJsonString(licenseVersionGroupNamesMap));
        } catch (Exception ex) {
            logger.error("加载当前许可分组出错", ex);
        }
        return result.values();
    }

    /**
     * 获取日期
     *
     * @param date 日期
     * @return 日期字符串
     */
    private String getStringDate(Date date) {
        // A null date shows as a single space, so a missing end date leaves the range text blank
        // after the separator.
        if (null == date) {
            return " ";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Any end year of 2099 or later is shown as unlimited.
        if (calendar.get(Calendar.YEAR) >= 2099) {
            return ResManager.loadKDString("不限", "LicenseDetailListPlugin_20", "bos-license-formplugin");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The assign list is colored once after binding, using whatever red-row indexes its
        // provider last cached.
        setColor(this.getView().getControl("billlistap_assign"));
    }

    /**
     * 设置字体为红色
     *
     * @param billList 需要设置的页面 list
     */
    private void setColor(BillList billList) {
        // Each cached index becomes a red foreground style on the remark column of that row. These
        // are zero-based overall positions, produced as count - 1 in
        // LicenseAssignDifListDataProvider.getData. With no cache entry or an empty list, the list
        // is left unchanged.
        if (null == billList) {
            return;
        }
        String redColumnJson = getPageCache().get("redColumn");
        if (StringUtils.isEmpty(redColumnJson)) {
            return;
        }
        List<Integer> redColumn = (List<Integer>) SerializationUtils.fromJsonString(redColumnJson, List.class);
        if (!CollectionUtils.isEmpty(redColumn)) {
            List<CellStyle> cellStyles = new ArrayList<>(redColumn.size());
            for (int count : redColumn) {
                CellStyle item = new CellStyle();
                item.setFieldKey("licenseassign_remark");
                item.setForeColor("red");
                item.setRow(count);
                cellStyles.add(item);
            }
            billList.setCellStyle(cellStyles);
        }
    }

    /**
     * Supplies the rows of the user status list. Each getData call rebuilds every row from the
     * installed and trial user-group entities and applies the cached search expression, if any. It
     * then keeps only the requested page and caches the total it counted, which getDataCount and
     * getRealCount return.
     */
    class UserStatusDifListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            int count = 0;
            // The search expression is written by the filter container's listener. An empty value
            // means no filter, and the unfiltered data set is iterated directly.
            String searchFilter = UpdateLicenseFormPlugin.this.getPageCache().get("searchFilter");
            boolean isSearch = !StringUtils.isEmpty(searchFilter);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY);
            DynamicObjectCollection curPageData = new DynamicObjectCollection(dataEntityType, null);
            try (
                    //查询账套用户分组
                    DataSet userLicenseGroupDataSet = getUserLicenseGroupDataSet();
                    DataSet userLicenseGroupDataSetNew = isSearch ? userLicenseGroupDataSet.filter(searchFilter) : userLicenseGroupDataSet;
            ) {
                for (Row row : userLicenseGroupDataSetNew) {
                    //数据为动态生成，每页都重新遍历全部数据，只取 start 之后 limit 条作为当前页
                    if (++count <= start || count > (start + limit)) {
                        continue;
                    }
                    DynamicObject listRow = new DynamicObject(dataEntityType);
                    // count is the one-based position in the filtered list, so the sequence column
                    // keeps running across pages. Example: start 20 and limit 10 keep positions 21
                    // to 30.
                    listRow.set(SEQ, count);
                    listRow.set(USER_NAME, row.getString(USER_NAME));
                    listRow.set(USER_PHONE, row.getString(USER_PHONE));
                    listRow.set(USER_EMAIL, row.getString(USER_EMAIL));
                    listRow.set(GROUP_NAME_NOW, row.getString(GROUP_NAME_NOW));
                    listRow.set(GROUP_NAME_NEW, row.getString(GROUP_NAME_NEW));
                    listRow.set(USERSYNSTATUS_NOW, row.getString(USERSYNSTATUS_NOW));
                    listRow.set(USERSYNSTATUS_NEW, row.getString(USERSYNSTATUS_NEW));
                    curPageData.add(listRow);
                }
                // After the loop, count holds the number of filtered rows across all pages, not
                // just this page.
                UpdateLicenseFormPlugin.this.getPageCache().put("userStatusSize", count + "");
            } catch (Exception ex) {
                logger.error("getData 出错", ex);
            }
            return curPageData;
        }

        /**
         * Only "1" maps to the available text (key _19). "0", null, empty and every other value
         * map to the unavailable text (key _18).
         */
        private String getSyncStatus(String syncStatus) {
            if (StringUtils.isEmpty(syncStatus)) {
                return ResManager.loadKDString("不可用", "UpdateLicenseFormPlugin_18", "bos-license-formplugin");
            }
            switch (syncStatus) {
                case "1":
                    return ResManager.loadKDString("可用", "UpdateLicenseFormPlugin_19", "bos-license-formplugin");
                case "0":
                default:
                    return ResManager.loadKDString("不可用", "UpdateLicenseFormPlugin_18", "bos-license-formplugin");
            }
        }

        /**
         * Builds one String[7] per installed user-group relation, in the column order of
         * getRowMeta. getUserLicenseGroupDataSet appends these arrays by position, so the two
         * orders have to stay aligned. Trial relations are indexed first by userId_groupId.
         */
        private List<String[]> getUserLicenseGroupData(boolean showDif) {
            List<String[]> licenseGroupData = new ArrayList<>(10);
            Map<String, Map<String, String>> licenseVersionGroupNamesMap = new HashMap<>(2);
            String licenseGroups = UpdateLicenseFormPlugin.this.getPageCache().get("licenseGroups");
            if (!StringUtils.isEmpty(licenseGroups)) {
                licenseVersionGroupNamesMap = (Map) SerializationUtils.fromJsonString(licenseGroups, Map.class);
            }
            // The now and new name maps come from loadLicenseInfo through the page cache. When
            // they are absent, each row falls back to its group.name.
            Map<String, String> groupNameNowMap = licenseVersionGroupNamesMap.get("now");
            Map<String, String> groupNameNewMap = licenseVersionGroupNamesMap.get("new");
            try (
                    //现在的用户与分组信息
                    DataSet userLicenseGroupNow = QueryServiceHelper.queryDataSet("query_userlicenseggroup_now",
                            "lic_userlicensegroup",
                            "user.id,user.name,user.phone,user.email,group.name,status,group.id", null, null);
                    //更新后的用户与分组信息
                    DataSet userLicenseGroupNew = QueryServiceHelper.queryDataSet("query_userlicenseggroup_new",
                            "lic_userlicgroup_trial",
                            "user.id,user.name,user.phone,user.email,group.id,group.name,status", null, null);
            ) {
                //更新后的用户分组信息，key为 用户id_分组id
                Map<String, Map<String, String>> trialUserLicenseGroup = new HashMap<>(16);
                for (Row row : userLicenseGroupNew) {
                    HashMap<String, String> trialLicenseInfo = new HashMap<>();
                    String userId = row.getString("user.id");
                    String groupId = row.getString("group.id");
                    String groupName = "";
                    if (!CollectionUtils.isEmpty(groupNameNewMap)) {
                        groupName = groupNameNewMap.get(groupId);
                    }
                    trialLicenseInfo.put("groupName", StringUtils.isEmpty(groupName) ? row.getString("group.name") : groupName);
                    trialLicenseInfo.put("syncStatus", row.getString("status"));
                    trialLicenseInfo.put("groupId", groupId);
                    // A user in several trial groups gets one entry per group. A later row with
                    // the same user and group replaces the earlier one.
                    trialUserLicenseGroup.put(userId + "_" + groupId, trialLicenseInfo);
                }
                for (Row row : userLicenseGroupNow) {
                    String[] licenseRow = new String[7];
                    String groupNameNew = "";
                    String syncStatusNew = "";
                    String groupIdNew = "";
                    String groupNameNow = "";
                    String userId = row.getString("user.id");
                    String groupId = row.getString("group.id");
                    String syncStatusNow = row.getString("status");
                    if (!CollectionUtils.isEmpty(groupNameNowMap)) {
                        groupNameNow = groupNameNowMap.get(groupId);
                    }
                    groupNameNow = StringUtils.isEmpty(groupNameNow) ? row.getString("group.name") : groupNameNow;
                    //优先查询分组ID与用户ID直接相同的
                    Map<String, String> licenseInfoNew = trialUserLicenseGroup.get(userId + "_" + groupId);
                    //没有找到就查询父分组
                    if (CollectionUtils.isEmpty(licenseInfoNew)) {
                        //更新完之后 如果当前分组没有 可能使用的他的父分组
                        licenseInfoNew = trialUserLicenseGroup.get(userId + "_" + getLicenseGroupRelational().get(groupId));
                    }
                    // When the exact key misses, the current group id is mapped through
                    // getLicenseGroupRelational. For an unmapped id the key becomes userId_null
                    // and finds nothing. With no match, the new group name, status and id stay
                    // empty strings, and the new status column shows the unavailable text.
                    if (!CollectionUtils.isEmpty(licenseInfoNew)) {
                        groupNameNew = licenseInfoNew.get("groupName");
                        syncStatusNew = licenseInfoNew.get("syncStatus");
                        groupIdNew = licenseInfoNew.get("groupId");
                    }
                    //分组与状态更新前后都一样，仅显示差异时不显示
                    if (showDif && StringUtil.compare(syncStatusNew, syncStatusNow) == 0 && StringUtil.compare(groupId, groupIdNew) == 0) {
                        continue;
                    }
                    // Example with showDif set: a user in group 5 with status "1" has no trial row
                    // for group 5 but has one for 401 through the fallback, also with status "1".
                    // The group ids differ, so the row is kept.
                    licenseRow[0] = row.getString("user.name");
                    licenseRow[1] = row.getString("user.phone");
                    licenseRow[2] = row.getString("user.email");
                    licenseRow[3] = groupNameNow;
                    licenseRow[4] = groupNameNew;
                    licenseRow[5] = getSyncStatus(syncStatusNow);
                    licenseRow[6] = getSyncStatus(syncStatusNew);
                    licenseGroupData.add(licenseRow);
                }
            } catch (Exception ex) {
                logger.error("getUserLicenseGroupData :出错", ex);
            }
            return licenseGroupData;
        }

        /**
         * 获取用户分组数据源
         *
         * @return 分组数据源
         */
        private DataSet getUserLicenseGroupDataSet() {
            // Turns the computed arrays into an in-memory data set, so getData can apply the
            // search expression with DataSet.filter over the field names from getRowMeta. showDif
            // is read from the model on every call, so toggling the checkbox takes effect at the
            // next refresh.
            Algo algo = Algo.create(this.getClass().getName() + ".query");
            DataSetBuilder builder = algo.createDataSetBuilder(getRowMeta());

            boolean showDif = (Boolean) UpdateLicenseFormPlugin.this.getModel().getValue(SHOWSTATUS_DIF);

            List<String[]> userLicenseGroupData = getUserLicenseGroupData(showDif);
            for (String[] userLicenseGroupDatum : userLicenseGroupData) {
                builder.append(userLicenseGroupDatum);
            }
            return builder.build();
        }

        /**
         * @return 分组列名称
         */
        private RowMeta getRowMeta() {
            // The field names reuse the list field keys, so getData reads rows back with the same
            // constants, and search expressions built by parseSearchQFilter match these columns.
            // There is no sequence field, because getData numbers the rows itself.
            List<Field> fields = new ArrayList<>(18);
            fields.add(new Field(USER_NAME, DataType.StringType));
            fields.add(new Field(USER_PHONE, DataType.StringType));
            fields.add(new Field(USER_EMAIL, DataType.StringType));
            fields.add(new Field(GROUP_NAME_NOW, DataType.StringType));
            fields.add(new Field(GROUP_NAME_NEW, DataType.StringType));
            fields.add(new Field(USERSYNSTATUS_NOW, DataType.StringType));
            fields.add(new Field(USERSYNSTATUS_NEW, DataType.StringType));

            return new RowMeta(fields.toArray(new Field[0]));
        }

        /**
         * 分组ID与更新后可能使用的父分组ID对应关系
         */
        private Map<String, String> getLicenseGroupRelational() {
            // Fallback map from a current group id to the group id tried for the same user in the
            // trial data when the exact user-and-group pair is missing. Several ids map to the
            // same target. The map is rebuilt on each call, which happens once per row whose exact
            // key misses.
            Map<String, String> relational = new HashMap<>(12);
            relational.put("40", "13");
            relational.put("4", "401");
            relational.put("5", "401");
            relational.put("23", "401");
            relational.put("104", "401");
            relational.put("89", "401");
            relational.put("25", "401");
            relational.put("111", "401");
            relational.put("116", "401");
            relational.put("34", "406");
            relational.put("87", "406");
            relational.put("9", "412");
            return relational;
        }

        public int getDataCount() {

            // Returns the total cached by the last getData, or 0 before any call.
            String userStatusSize = UpdateLicenseFormPlugin.this.getPageCache().get("userStatusSize");
            if (StringUtils.isEmpty(userStatusSize)) {
                userStatusSize = "0";
            }
            return Integer.parseInt(userStatusSize);
        }

        public int getRealCount() {
            // Returns the same cached total as getDataCount.
            String userStatusSize = UpdateLicenseFormPlugin.this.getPageCache().get("userStatusSize");
            if (StringUtils.isEmpty(userStatusSize)) {
                userStatusSize = "0";
            }
            return Integer.parseInt(userStatusSize);
        }
    }

    /**
     * 授权资源分组，更新前后对比 列表 dataProvider
     */
    class LicenseAssignDifListDataProvider extends ListDataProvider {
        /**
         * These table names also serve as inner keys in licenseGroupInfoMap. queryLicenseGroupInfo
         * picks the now or new side by whether the name contains "trial".
         */
        public static final String LICENSEDETAIL_NOW = "t_lic_licensedetail";
        public static final String LICENSEDETAIL_NEW = "t_lic_licdetail_trial";

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Rebuilds the whole comparison on each call. Both detail tables are merged into one
            // map keyed by group id, each group gets an "assigned/total" text for each side, and
            // only the requested page is emitted. HashMap iteration order decides the sequence
            // numbers.
            boolean showdif = (boolean) UpdateLicenseFormPlugin.this.getModel().getValue(SHOWASSIGN_DIF);
            int count = 0;
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY);
            DynamicObjectCollection curPageData = new DynamicObjectCollection(dataEntityType, null);
            //分组信息更新现在信息与分组信息更新之后
            Map<String, Map<String, Map<String, String>>> licenseGroupInfoMap = new HashMap<>(10);
            //查询现在信息
            queryLicenseGroupInfo(LICENSEDETAIL_NOW, licenseGroupInfoMap);
            //查询更新之后信息
            queryLicenseGroupInfo(LICENSEDETAIL_NEW, licenseGroupInfoMap);
            // Zero-based overall positions (count - 1) of the rows on the current page whose
            // remark is shown in red.
            Set<Integer> redColumn = new HashSet<>(16);
            //遍历展示数据
            for (Map.Entry<String, Map<String, Map<String, String>>> info : licenseGroupInfoMap.entrySet()) {
                String groupNameNow = null;
                String groupNameNew = null;
                String licenseAssignNow = null;
                String licenseAssignNew = null;
                long totalCountNow = 0;
                long totalCountNew = 0;
                DynamicObject row = new DynamicObject(dataEntityType);
                //遍历获取到的分组 信息，并计算差异
                String groupId = info.getKey();
                Map<String, Map<String, String>> licenseGroupInfos = info.getValue();
                //现在的分组信息
                Map<String, String> licenseGroupInfoNow = licenseGroupInfos.get(LICENSEDETAIL_NOW);
                if (null != licenseGroupInfoNow) {
                    groupNameNow = licenseGroupInfoNow.get("groupName");
                    //如果为短信分组
                    if ("16".equals(groupId)) {
                        //短信使用量统计
                        SmsUsingQuantities smsUsingQuantitySummary = MessageCenterServiceHelper.getSmsUsingQuantitySummary();
                        // The group whose id is 16 is shown as successful SMS sends over the
                        // licensed amount, with the stored total multiplied by 10000. Example:
                        // totalCount 5 and 1200 successful sends give "1200/50000". A null success
                        // sum counts as 0.
                        Long successSum = smsUsingQuantitySummary.getSuccessSum();
                        Long sum = 0L;
                        if (null != successSum) {
                            sum = successSum;
                        }
                        String totalCount = licenseGroupInfoNow.get("totalCount");
                        if (!StringUtils.isBlank(totalCount)) {
                            totalCountNow = Long.parseLong(totalCount) * 10000;
                        }
                        licenseAssignNow = sum + "/" + totalCountNow;
                    } else {
                        String totalCount = licenseGroupInfoNow.get("totalCount");
                        if (!StringUtils.isBlank(totalCount)) {
                            totalCountNow = Long.parseLong(totalCount);
                        }
                        // Other groups show assigned over total. A blank total stays 0. Example:
                        // assignCount 8 and totalCount 10 give "8/10".
                        licenseAssignNow = licenseGroupInfoNow.get("assignCount") + "/" + totalCountNow;
                    }
                }
                //更新之后的分组信息
                Map<String, String> licenseGroupInfoNew = licenseGroupInfos.get(LICENSEDETAIL_NEW);
                // A group present on only one side leaves the other side's text null and its total
                // 0, which getRemark reports as a group added or removed.
                if (null != licenseGroupInfoNew) {
                    groupNameNew = licenseGroupInfoNew.get("groupName");
                    //分组为短信分组 {短信使用量统计}/{分组总数}
                    if ("16".equals(groupId)) {
                        //短信使用量统计
                        SmsUsingQuantities smsUsingQuantitySummary = MessageCenterServiceHelper.getSmsUsingQuantitySummary();
                        Long successSum = smsUsingQuantitySummary.getSuccessSum();
                        Long sum = 0L;
                        if (null != successSum) {
                            sum = successSum;
                        }
                        String totalCount = licenseGroupInfoNew.get("totalCount");
                        if (!StringUtils.isBlank(totalCount)) {
                            totalCountNew = Long.parseLong(totalCount) * 10000;
                        }
                        licenseAssignNew = sum + "/" + totalCountNew;
                    } else {
                        String totalCount = licenseGroupInfoNew.get("totalCount");
                        if (!StringUtils.isBlank(totalCount)) {
                            totalCountNew = Long.parseLong(totalCount);
                        }
                        licenseAssignNew = licenseGroupInfoNew.get("assignCount") + "/" + totalCountNew;
                    }
                }
                //是否只显示差异
                if (!showdif) {
                    ++count;
                } else {
                    // Sides are compared on the full "assigned/total" text, so a change in either
                    // number counts as a difference. count advances only for rows that are shown,
                    // so with showdif set the sequence numbers and the cached size cover only the
                    // differing groups.
                    if (StringUtil.compare(licenseAssignNow, licenseAssignNew) == 0) {
                        continue;
                    }
                    ++count;
                }
                // Uses the same one-based paging as the user list. Rows outside the page are
                // counted but not built, and getRemark is not called for them.
                if (count <= start || count > (start + limit)) {
                    continue;
                }
                row.set(SEQ, count);
                // An absent side shows as 0 instead of empty text. The group name prefers the
                // current name and falls back to the trial name for groups that exist only in the
                // trial.
                row.set(LICENSEASSIGN_NOW, StringUtils.isEmpty(licenseAssignNow) ? 0 : licenseAssignNow);
                row.set(LICENSEASSIGN_NEW, StringUtils.isEmpty(licenseAssignNew) ? 0 : licenseAssignNew);
                row.set(GROUP_NAME, StringUtils.isEmpty(groupNameNow) ? groupNameNew : groupNameNow);
                row.set(LICENSEASSIGN_REMARK, getRemark(totalCountNow, totalCountNew, count - 1, redColumn));
                curPageData.add(row);
            }
            // size holds the number of rows counted, which getDataCount and getRealCount return as
            // the list total. redColumn is written only when it is non-empty.
            UpdateLicenseFormPlugin.this.getPageCache().put("size", count + "");
            //页面红色字体存入页面缓存
            if (!CollectionUtils.isEmpty(redColumn)) {
                UpdateLicenseFormPlugin.this.getPageCache().put("redColumn", SerializationUtils.toJsonString(redColumn));
            }
            return curPageData;
        }

        /**
         * 获取资源占用情况备注
         *
         * @param nowTotal  现有总量
         * @param newTotal  更新后总量
         * @param count     行索引
         * @param redColumn 需要标红的行
         * @return 备注
         */
        private String getRemark(long nowTotal, long newTotal, int count, Set<Integer> redColumn) {
            // Compares the numeric totals, not the assigned counts. Example: 10 to 0 gives key
            // _24, 10 to 5 gives _25, 0 to 5 gives _22, 5 to 10 gives _23, and equal totals give
            // empty text. Only the two decreasing cases add the row index to redColumn.
            int compare = Long.compare(nowTotal, newTotal);
            if (0 == compare) {
                return "";
            } else if (compare > 0 && 0 == newTotal) {
                redColumn.add(count);
                return ResManager.loadKDString("减模", "UpdateLicenseFormPlugin_24", "bos-license-formplugin");
            } else if (compare > 0) {
                redColumn.add(count);
                return ResManager.loadKDString("减站", "UpdateLicenseFormPlugin_25", "bos-license-formplugin");
            } else if (compare < 0 && 0 == nowTotal) {
                return ResManager.loadKDString("加模", "UpdateLicenseFormPlugin_22", "bos-license-formplugin");
            } else if (compare < 0) {
                return ResManager.loadKDString("加站", "UpdateLicenseFormPlugin_23", "bos-license-formplugin");
            }
            return "";
        }

        public int getDataCount() {
            // Returns the total cached under size by the last getData, or 0 before it runs.
            String size = UpdateLicenseFormPlugin.this.getPageCache().get("size");

            if (StringUtils.isEmpty(size)) {
                size = "0";
            }
            return Integer.parseInt(size);
        }

        public int getRealCount() {
            String size = UpdateLicenseFormPlugin.this.getPageCache().get("size");
            if (StringUtils.isEmpty(size)) {
                size = "0";
            }
            return Integer.parseInt(size);
        }

        /**
         * 根据条件 查询授权分组详情
         *
         * @param tableName           表名
         * @param licenseGroupInfoMap 查询好的分组详情
         * @return 分组详情
         */
        private Map<String, Map<String, Map<String, String>>> queryLicenseGroupInfo(String tableName, Map<String, Map<String, Map<String, String>>> licenseGroupInfoMap) {
            //判断是现在信息，还是更新后信息
            String type = tableName.contains("trial") ? "new" : "now";
            // getData always passes a map and uses it in place, ignoring the return value. A null
            // map gets a fresh empty map back.
            if (licenseGroupInfoMap == null) {
                return new HashMap<>(0);
            }
            /**
             * true ： 当前环境为ISV
             */
            boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
            /**
             * ISV 审核时需要 显示的分组，和内部服务群
             */
            List<Long> allShowGroupId = new ArrayList<>(16);
            // Applies the same OEM group filter as loadLicenseInfo.
            if (isOEM) {
                allShowGroupId = LicenseGroupUtil.getAllIsvGroupId();
                Set<String> groupIds = LicenseGroupUtil.getLicenseGroup("1").keySet();
                if (!CollectionUtils.isEmpty(groupIds)) {
                    //转换
                    for (String groupId : groupIds) {
                        try {
                            allShowGroupId.add(Long.parseLong(groupId));
                        } catch (Exception e) {
                            //继续
                        }
                    }
                }
            }
            Map<Long, Integer> licAllocateNumberByGroupIds = new HashMap<>(0);
            Map<String, String> allAccountTrialGroupUsers = new HashMap<>(0);
            String langName = getLangName();
            // For the installed side, high-availability mode without the ignore-time flag replaces
            // the stored assigned counts with actual allocations for each purchased registered
            // group. For the trial side, assigned counts come from the per-account trial cache
            // through getAllAccountTrialGroupUsers, unless isCtrlAmountLicense is true.
            if ("now".equals(type)) {
                //高可用模式下按实际分配数统计
                if (LicenseUtil.isHighAvailabilityMode() && !LicenseCache.isCtrlAmountIgnoreTime()) {
                    Map<String, String> hasBoughtRegLicGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
                    List<Long> groupIds = new ArrayList<>(32);
                    if (!CollectionUtils.isEmpty(hasBoughtRegLicGroup)) {
                        for (String groupIdStr : hasBoughtRegLicGroup.keySet()) {
                            groupIds.add(Long.parseLong(groupIdStr));
                        }
                    }
                    licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
                }
            } else if (!isCtrlAmountLicense()) {
                allAccountTrialGroupUsers = getAllAccountTrialGroupUsers();
            }
            //从页面缓存读取系统分组名称
            Map<String, Map<String, String>> licenseVersionGroupNamesMap = new HashMap<>(2);
            // Reads the group names written by loadLicenseInfo. The lookup by type below expects
            // this cache to hold a map for this side, which is filled when beforeBindData builds
            // the group panels.
            String licenseGroups = UpdateLicenseFormPlugin.this.getPageCache().get("licenseGroups");
            if (!StringUtils.isEmpty(licenseGroups)) {
                licenseVersionGroupNamesMap = (Map) SerializationUtils.fromJsonString(licenseGroups, Map.class);
            }
            SqlBuilder sql = new SqlBuilder();
            sql.append("select a.fgroupid groupid ,a.ftotalcount totalcount,a.fassignedcount assigncount,b.ftype grouptype," +
                    "c.fname groupname,a.fid licenseid from ").append(tableName).
                    append(" a inner join t_lic_group  b on a.fgroupid = b.fid join" +
                            " t_lic_group_l c on b.fid = c.fid and ").append(String.format(" c.flocaleid  = '%s' ", langName));
            if (isOEM && !CollectionUtils.isEmpty(allShowGroupId)) {
                sql.append(" WHERE ");
                //分组
                sql.appendIn(" a.fgroupid ", allShowGroupId.toArray());
            }

            sql.append("order by grouptype,groupid");
            try (
                    DataSet selectLicenseInfo = DB.queryDataSet("select_licenseInfo" + tableName, DBRoute.base , sql);
            ) {
                if (null == selectLicenseInfo || selectLicenseInfo.isEmpty()) {
                    return licenseGroupInfoMap;
                }
                for (Row row : selectLicenseInfo) {
                    Map<String, String> licenseGroupInfo = new HashMap<>(5);
                    String groupId = row.getString("groupid");
                    String totalCount = row.getString("totalcount");
                    String assignCount = "";
                    // Installed side: the actual allocation when one exists, else fassignedcount.
                    // Trial side: the distinct user count from the trial cache when present, else
                    // fassignedcount, capped at the total. Example: 12 cached users in a group
                    // with total 10 show as assigned 10.
                    if ("now".equals(type)) {
                        //有实际分配数时优先使用
                        Integer regAssCount = licAllocateNumberByGroupIds.get(Long.parseLong(groupId));
                        assignCount = null == regAssCount ? row.getString("assigncount") : regAssCount + "";
                    } else {
                        String count = allAccountTrialGroupUsers.get(groupId);
                        assignCount = StringUtils.isEmpty(count) ? row.getString("assigncount") : count;
                        if (StringUtils.isNotEmpty(assignCount) && Integer.parseInt(assignCount) > Integer.parseInt(totalCount)) {
                            assignCount = totalCount;
                        }
                    }
                    String groupType = row.getString("grouptype");
                    String groupName = licenseVersionGroupNamesMap.get(type).get(groupId);
                    if (StringUtils.isEmpty(groupName)) {
                        groupName = row.getString("groupname");
                    }
                    licenseGroupInfo.put("groupId", groupId);
                    licenseGroupInfo.put("totalCount", totalCount);
                    licenseGroupInfo.put("assignCount", assignCount);
                    licenseGroupInfo.put("groupType", groupType);
                    licenseGroupInfo.put("groupName", groupName);
                    // Each group id holds at most one entry per table name. When one table has the
                    // same group in several license rows, only the last row's values remain.
                    licenseGroupInfoMap.computeIfAbsent(groupId, k -> new HashMap<>(2)).
                            put(tableName, licenseGroupInfo);
                }
            } catch (Exception ex) {
                logger.error("查找分组详情出错", ex);
            }
            return licenseGroupInfoMap;
        }
    }

    /**
     * Merges, across every account of the current tenant, the user bitmap indexes that the trial
     * cache holds per group. It returns the group id as text mapped to the count of distinct
     * indexes. Accounts without a cached entry are skipped. Example: account A maps group 7 to
     * {1,2} and account B maps it to {2,3}; the union {1,2,3} gives "7" mapped to "3".
     */
    private static Map<String, String> getAllAccountTrialGroupUsers() {
        String type = LicenseCacheMrg.getTypeLicenseTrialRedisMap();
        Map<String, String> allAccountGroupUsers = LicenseCacheMrg.getCache(type);
        List<Account> centerList = AccountUtils.getAllAccounts(RequestContext.get().getTenantId());
        Map<Long, Set<Integer>> allAccountUserBitMapIndex = new HashMap<>(32);
        for (Account account : centerList) {
            if (null == account) {
                continue;
            }
            String json = allAccountGroupUsers.get(account.getAccountId());
            if (StringUtils.isEmpty(json)) {
                continue;
            }
            // Each account's cache value is JSON mapping a group id to a set of user indexes. The
            // fastjson TypeReference keeps the Long keys and Integer elements.
            Map<Long, Set<Integer>> userBitMapIndex = JSON.parseObject(json, new TypeReference<Map<Long, Set<Integer>>>() {
            });

            for (Map.Entry<Long, Set<Integer>> groupAndIndexs : userBitMapIndex.entrySet()) {
                Long groupId = groupAndIndexs.getKey();
                Set<Integer> indexSet = groupAndIndexs.getValue();
                if (!CollectionUtils.isEmpty(indexSet)) {
                    allAccountUserBitMapIndex.computeIfAbsent(groupId, k -> new HashSet<>()).addAll(indexSet);
                }
            }
        }
        Map<String, String> result = new HashMap<>(32);
        for (Map.Entry<Long, Set<Integer>> allAccountUserBitMapIndexEntry : allAccountUserBitMapIndex.entrySet()) {
            result.put(allAccountUserBitMapIndexEntry.getKey().toString(), String.valueOf(allAccountUserBitMapIndexEntry.getValue().size()));
        }
        return result;
    }

    private boolean isCtrlAmountLicense() {
        // True when the trial detail table has any row for group 186 or 187. queryLicenseGroupInfo
        // then keeps the stored trial assigned counts instead of the cached per-account counts.
        return DB.query(DBRoute.base,"select fid from t_lic_licdetail_trial where fgroupid in (186,187)",k->k.next());
    }

    /**
     * 切换Tab页，添加监听器
     */
    private void addSelectTabListener() {
        Tab tabap = this.getControl(TAB);

        tabap.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                // Each tab shows its own button set and records its index in pageCount, so
                // clicking a tab header directly keeps next and previous in step. Confirm appears
                // only on the user status tab, and close only on the result tab. Unknown tab keys
                // change nothing.
                String tabKey = tabSelectEvent.getTabKey();
                switch (tabKey) {
                    case "lic_groupdif":
                        getView().setVisible(true, NEXT_PAGE, BTN_CANCEL);
                        getView().setVisible(false, CLOSE_BUTTON, CONFIRM_UPDATE, LAST_PAGE, SHOWASSIGN_DIF, SHOWSTATUS_DIF);
                        getPageCache().put("pageCount", "0");
                        break;
                    case "lic_assigndif":
                        getView().setVisible(true, NEXT_PAGE, BTN_CANCEL, LAST_PAGE, SHOWASSIGN_DIF);
                        getView().setVisible(false, CLOSE_BUTTON, CONFIRM_UPDATE, SHOWSTATUS_DIF);
                        getPageCache().put("pageCount", "1");
                        break;
                    case "lic_userstatusdif":
                        getView().setVisible(true, BTN_CANCEL, LAST_PAGE, CONFIRM_UPDATE, SHOWSTATUS_DIF);
                        getView().setVisible(false, NEXT_PAGE, CLOSE_BUTTON, SHOWASSIGN_DIF);
                        getPageCache().put("pageCount", "2");
                        break;
                    case "lic_updateresult":
                        getView().setVisible(true, CLOSE_BUTTON);
                        getView().setVisible(false, NEXT_PAGE, CONFIRM_UPDATE, BTN_CANCEL, LAST_PAGE, SHOWASSIGN_DIF, SHOWSTATUS_DIF);
                        getPageCache().put("pageCount", "3");
                        break;
                    default:
                }
            }
        });
    }

    /**
     * 设置搜索控件，添加监听器
     */
    private void addSearchFilterContainerListener() {
        // The container searches the list entity's user name, phone and group name fields. The
        // click handler turns the fast filter into an expression stored in the searchFilter page
        // cache. It then refreshes only the user status list, from page 1; the assign list never
        // reads this filter.
        FilterContainer filterContainer = this.getControl(FILTER_CONTAINER);
        filterContainer.setBillFormId(ENTITY);
        filterContainer.setEntityId(ENTITY);
        filterContainer.setSearchFields(Arrays.asList(USER_NAME, USER_PHONE, GROUP_NAME));
        filterContainer.addSearchClickListener(new SearchClickListener() {
            @Override
            public void click(SearchClickEvent searchClickEvent) {
                //搜索只作用于用户状态差异表格
                List<Map<String, List<Object>>> fastfilter = (List<Map<String, List<Object>>>) searchClickEvent.getFilterValues().get("fastfilter");
                getPageCache().put("searchFilter", parseSearchQFilter(fastfilter));
                BillList userStatusDifList = getControl("billlistap_userstatus");
                //返回页数为第一页
                userStatusDifList.setPageIndex(1);
                userStatusDifList.refresh();
            }
        });
    }

    /**
     * 授权资源差异表格
     */
    private void buildLicenseAssignList() {
        /**
         * 序号 serial_number
         * 分组名称 group_name
         * 更新前占用情况 	licenseassign_now
         * 更新后占用情况	licenseassign_new
         * 备注 licenseassign_remark
         */
        String[][] licenseAssignDifArrays = new String[][]{{ResManager.loadKDString("序号", "UpdateLicenseFormPlugin_1", "bos-license-formplugin"), SEQ},
                {ResManager.loadKDString("许可分组", "UpdateLicenseFormPlugin_2", "bos-license-formplugin"), GROUP_NAME},
                {ResManager.loadKDString("更新前占用情况", "UpdateLicenseFormPlugin_3", "bos-license-formplugin"), LICENSEASSIGN_NOW},
                {ResManager.loadKDString("更新后占用情况", "UpdateLicenseFormPlugin_4", "bos-license-formplugin"), LICENSEASSIGN_NEW},
                {ResManager.loadKDString("备注", "UpdateLicenseFormPlugin_21", "bos-license-formplugin"), LICENSEASSIGN_REMARK}};

        // The listeners add the five columns from the array and supply a new
        // LicenseAssignDifListDataProvider whenever the list asks for them.
        BillList billlist = this.getControl("billlistap_assign");

        billlist.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listColumns = args.getListColumns();
                for (String[] arr : licenseAssignDifArrays) {
                    listColumns.add(createListColumn(arr));
                }
            }
        });

        billlist.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(new LicenseAssignDifListDataProvider());
            }
        });
    }

    /**
     * 人员差异信息表格 创建表头
     */
    private void buildLicenseUserStatusList() {
        //比对字段信息字段
        String[][] licenseUserStatusDifArrays = new String[][]{{ResManager.loadKDString("序号", "UpdateLicenseFormPlugin_1", "bos-license-formplugin"), SEQ},
                {ResManager.loadKDString("姓名", "UpdateLicenseFormPlugin_6", "bos-license-formplugin"), USER_NAME},
                {ResManager.loadKDString("手机", "UpdateLicenseFormPlugin_7", "bos-license-formplugin"), USER_PHONE},
                {ResManager.loadKDString("邮箱", "UpdateLicenseFormPlugin_8", "bos-license-formplugin"), USER_EMAIL},
                {ResManager.loadKDString("更新前许可分组", "UpdateLicenseFormPlugin_9", "bos-license-formplugin"), GROUP_NAME_NOW},
                {ResManager.loadKDString("更新后许可分组", "UpdateLicenseFormPlugin_10", "bos-license-formplugin"), GROUP_NAME_NEW},
                {ResManager.loadKDString("更新前使用状态", "UpdateLicenseFormPlugin_11", "bos-license-formplugin"), USERSYNSTATUS_NOW},
                {ResManager.loadKDString("更新后使用状态", "UpdateLicenseFormPlugin_12", "bos-license-formplugin"), USERSYNSTATUS_NEW}};
        // Same wiring as the assign list, with eight columns and a new
        // UserStatusDifListDataProvider each time.
        BillList userStatusDifList = this.getControl("billlistap_userstatus");
        userStatusDifList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listColumns = args.getListColumns();
                for (String[] arr : licenseUserStatusDifArrays) {
                    listColumns.add(createListColumn(arr));
                }
            }
        });
        userStatusDifList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs beforeCreateListDataProviderArgs) {
                beforeCreateListDataProviderArgs.setListDataProvider(new UserStatusDifListDataProvider());
            }
        });
    }

    /**
     * 解析搜索条件，将搜索条件转换成过滤表达式
     *
     * @param fastfilter 查询时传入的搜索条件
     * @return 真正的搜索条件
     */
    private String parseSearchQFilter(List<Map<String, List<Object>>> fastfilter) {
        // Each fast-filter entry becomes a parenthesized OR of like terms over its mapped fields
        // and values, and entries are joined with AND. The deletes trim the last "or " and the
        // final "and ". Example: group_name with value abc gives (group_name_now like '%abc%' or
        // group_name_new like '%abc%' ) followed by a space. Empty input returns an empty string,
        // which getData treats as no search.
        if (CollectionUtils.isEmpty(fastfilter)) {
            return "";
        }
        StringBuilder filterSql = new StringBuilder();
        for (Map<String, List<Object>> searchFilters : fastfilter) {
            List<String> realFieldName = parseSearchFieldName(searchFilters.get("FieldName"));
            List<Object> searchValues = searchFilters.get("Value");
            filterSql.append("(");
            for (String field : realFieldName) {
                for (Object search : searchValues) {
                    String searchStr = String.valueOf(search);
                    filterSql.append(field).append(" like ").append("'%").append(searchStr).append("%'").
                            append(" or ");
                }
            }
            int length = filterSql.length();
            filterSql.delete(length - 3, length);
            filterSql.append(") and ");
        }
        int count = filterSql.length();
        filterSql.delete(count - 4, count);
        return filterSql.toString();
    }

    /**
     * 解析搜索字段，由于更新前后分组存在多个key所以需要兼容。
     *
     * @param fieldNames 查询的字段名
     * @return List<String>
     */
    private List<String> parseSearchFieldName(List<Object> fieldNames) {
        // An empty or null field list gives no fields. Each field name maps through
        // getRealFieldName, which can yield two names, so the capacity is doubled.
        if (CollectionUtils.isEmpty(fieldNames)) {
            return new ArrayList<>(0);
        }
        List<String> fieldNameList = new ArrayList<>(fieldNames.size() * 2);
        for (Object fieldName : fieldNames) {
            fieldNameList.addAll(getRealFieldName(String.valueOf(fieldName)));
        }
        return fieldNameList;
    }

    /**
     * 根据搜索字段名。获取真实的搜索字段名
     *
     * @param fieldStr 搜索得到的字段名
     * @return 真实字段名
     */
    private List<String> getRealFieldName(String fieldStr) {
        // group_name has no column in the user data set, so it expands to both the before and
        // after group columns. Any other name, including user_email, maps to nothing.
        List<String> array = new ArrayList<>(2);
        switch (fieldStr) {
            case USER_NAME: {
                array.add(USER_NAME);
                break;
            }
            case USER_PHONE: {
                array.add(USER_PHONE);
                break;
            }
            case GROUP_NAME: {
                array.add(GROUP_NAME_NOW);
                array.add(GROUP_NAME_NEW);
                break;
            }
            default:
        }
        return array;
    }

    /**
     * 创建一个列表列
     *
     * @param arr arr[0]:列名称 arr[1]:字段名
     * @return listColumn
     */
    private ListColumn createListColumn(String[] arr) {
        // arr[0] is the caption and arr[1] the field name, which is reused as the list field key
        // and, with a "key" prefix, as the column key. Every column gets 12% width. The sequence
        // column is centered and the rest are left aligned. group_name is the only column given
        // ascending order.
        ListColumn listColumn = new ListColumn();
        listColumn.setCaption(new LocaleString(arr[0]));
        listColumn.setClassName("className");
        listColumn.setFieldName(arr[1]);
        listColumn.setKey("key" + arr[1]);
        if (SEQ.equals(arr[1])) {
            listColumn.setTextAlign("center");
        } else {
            listColumn.setTextAlign("left");
        }
        listColumn.setWidth(new LocaleString("12%"));
        listColumn.setParentViewKey("gridview");
        listColumn.setListFieldKey(arr[1]);
        listColumn.setSeq(2);
        listColumn.setVisible(11);
        //分组名称正序排列
        if (arr[1].equals(GROUP_NAME)) {
            listColumn.setOrder(SortType.ASC.toString());
        }
        return listColumn;
    }

    /**
     * 快照覆盖。保存授权快照。
     *
     * @param isCoverSnapShot 是否备份当前许可并覆盖快照
     */
    private void coverSnapShot(boolean isCoverSnapShot) {
        //当前有许可，且空白证书快照不存在时强制备份
        boolean isNeedForcedBackUp = !isBlankLicense() && isBlankSnapshotMissing();
        //申请更新前，备份原始许可
        if (isNeedForcedBackUp || isCoverSnapShot) {
            // Example: when a license is installed and no blank snapshot exists, a backup is
            // forced even if the user chose a direct update. With no installed license and no
            // backup requested, nothing is backed up.
            LicenseSnapshotEngine.backUp();
        }
    }

    /**
     * 激活指定序号的Tab页
     *
     * @param selectTab Tab序号
     */
    private void activeTab(int selectTab) {
        // Out-of-range indexes are ignored, so next stops at tab 3 and previous stops at tab 0.
        // pageCount is also written here, so it matches the requested tab right after the call.
        if (selectTab >= tabList.size() || selectTab < 0) {
            return;
        }
        Tab tabap = this.getControl(TAB);
        tabap.activeTab(tabList.get(selectTab));
        getPageCache().put("pageCount", selectTab + "");
    }

    /**
     * 分组比对类
     */
    static class LicenseGroupDif {

        /**
         * license名称
         */
        private String licenseName;
        /**
         * 租赁日期
         */
        private String leaseDate;

        /**
         * 分组，时间
         */
        private Map<String, String> groupInfo = new LinkedHashMap<String, String>(16);


        public String getLicenseName() {
            return licenseName;
        }

        public void setLicenseName(String licenseName) {
            this.licenseName = licenseName;
        }

        public String getLeaseDate() {
            return leaseDate;
        }

        public void setLeaseDate(String leaseDate) {
            this.leaseDate = leaseDate;
        }

        /**
         * Returns the live map, and loadLicenseInfo adds group entries through this reference.
         * Insertion order, which follows the query's ordering by group type and id, is the display
         * order in the panels.
         */
        public Map<String, String> getGroupInfo() {
            return groupInfo;
        }

        public void setGroupInfo(Map<String, String> groupInfo) {
            this.groupInfo = groupInfo;
        }
    }
}
