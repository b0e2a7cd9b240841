/*
 * A list plugin for license sync log records. It hides rows whose operation is syncChange, and a
 * toolbar button opens a modal form for log cleanup settings. Rows with no operator get a
 * placeholder user that carries only a label. Clicking a row's hyperlink opens that log's detail
 * list in its own tab, or brings the tab forward if it is already open. The hyperlink handler and
 * packageData map user ids the same way: 0 or -1 gives the API-trigger label, and -10000 gives the
 * cache-rebuild label.
 */
package kd.bos.license.formplugin;

import java.text.SimpleDateFormat;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LicenseSyncLogListPlugin extends AbstractListPlugin {
    private static final String ENTITY_LICENSE_SYNC_DETAIL_LIST = "lic_licensesyncdetaillist";
    private static final String ENTITY_LICENSE_SYNC_LOG = "lic_licensesynclog";
    private static final String BTN_LOG_AUTO_CLEAN = "logautoclean";
    private static final String LIC_LICSYNCLOGCLEAN = "lic_licsynclogclean";
    /**
     * Sentinel user id that marks a sync started by a cache rebuild. It is matched against both
     * the raw fuserid column and the operator_id field.
     */
    private static final int USER_NO_CACHE = -10000;
    /**
     * These localized labels are loaded once per plugin instance. They are shown in place of a
     * user name when a log has no operator.
     */
    private String API = ResManager.loadKDString("api接口触发",
            "LicenseSyncLogListPlugin_0", "bos-license-formplugin");
    private String EXPIRED_CACHE = ResManager.loadKDString("重建缓存触发",
            "LicenseSyncLogListPlugin_2", "bos-license-formplugin");

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick is never called for the cleanup button.
        addItemClickListeners(new String[]{BTN_LOG_AUTO_CLEAN});
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_LOG_AUTO_CLEAN.equals(itemKey)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(LIC_LICSYNCLOGCLEAN);
            fsp.setCaption(ResManager.loadKDString("日志清理配置",
                    "LicenseSyncLogListPlugin_3", "bos-license-formplugin"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
            return;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //阻止超链接事件的默认行为
        args.setCancel(true);
        // The cast assumes a bill list raised the hyperlink event, which holds while this plugin
        // is attached to a list.
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        //主数据空指针判断
        if (currentRow == null) {
            return;
        }
        // The key is cast to Long, so the log entity must use a long primary key. The full log
        // record is then loaded to read the operator and the date.
        Long primaryKeyValue = (Long) currentRow.getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, ENTITY_LICENSE_SYNC_LOG);
        DynamicObject user = dynamicObject.getDynamicObject("operator");
        String userName = "";
        if (user != null) {
            userName = user.getString("name");
        } else {
            //操作人为空时从日志表读取用户id
            String sql = "select fuserid from t_lic_licsynclog where fid = ?";
            // The operator reference is empty, so the raw user id is read straight from the log
            // table. The lambda returns null when no row matches the key.
            Integer userId = DB.query(DBRoute.base, sql, new Object[]{primaryKeyValue}, (r) -> {
                if (r.next()) {
                    return r.getInt("fuserid");
                }
                return null;
            });
            // -1 或 0 表示接口触发
            if (userId == -1 || userId == 0) {
                userName = API;
            } else if (userId == USER_NO_CACHE) {
                userName = EXPIRED_CACHE;
            }
        }
        java.util.Date opdate = dynamicObject.getDate("operatedate");
        // The page id joins the parent page id, the detail form id and the log key. For example,
        // parent "P1" and key 42 give "P1_lic_licensesyncdetaillist_42". Clicking the same log
        // again therefore finds the existing tab instead of opening a second one.
        String pageId = new StringBuilder().append(this.getView().getPageId()).append('_').append(ENTITY_LICENSE_SYNC_DETAIL_LIST).append('_').append(primaryKeyValue).toString();
        IFormView fv = this.getView().getView(pageId);
        if (fv != null) {
            // activate alone only changes server-side state. sendFormAction pushes the change so
            // the client switches to that tab.
            fv.activate();
            this.getView().sendFormAction(fv);
            return;
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(ENTITY_LICENSE_SYNC_DETAIL_LIST);
            //pageId包含任务Id，不同任务打开不同页面
            fsp.setPageId(pageId);
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            fsp.setCustomParam("taskid", primaryKeyValue);
            fsp.setCustomParam("operator", userName);
            // The date is passed as text in yyyy-MM-dd HH:mm:ss form. A new formatter is built on
            // each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fsp.setCustomParam("opdate", format.format(opdate));
            getView().showForm(fsp);
            return;
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // packageData runs for each row before it is shown. Rows that already have an operator are
        // left unchanged.
        DynamicObject rowData = packageDataEvent.getRowData();
        DynamicObject operator = rowData.getDynamicObject("operator");
        if (operator != null) {
            return;
        }
        long operatorId = rowData.getLong("operator_id");
        // A transient bos_user object is used only as a display holder for the label; it is never
        // saved.
        DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        if (operatorId == 0 || operatorId == -1) {
            dynamicObject.set("name", API);
        } else if (operatorId == USER_NO_CACHE) {
            dynamicObject.set("name", EXPIRED_CACHE);
        }
        // Ids other than 0, -1 and -10000 still get the unnamed placeholder, so the operator is
        // never null after this step.
        rowData.set("operator", dynamicObject);
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        if (null != e) {
            // The exclusion is added before super.setFilter, so base-class filtering sees it
            // together with the other filters.
            e.getQFilters().add(new QFilter("operation", "!=", "syncChange"));
        }
        super.setFilter(e);
    }

}
