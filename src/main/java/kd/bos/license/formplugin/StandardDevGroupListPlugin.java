/*
 * Manages the list of standard development form configurations and caps how many of them can be
 * enabled by the licensed total that LicenseServiceHelper.getTotalNumber returns for item 252.
 * Before the enable or new operations run, beforeDoOperation counts the rows enabled in
 * t_lic_standdevconfig and cancels the operation if the cap would be passed. After a new
 * operation, a multi-select form selector opens, and closedCallBack checks the cap again before
 * saving one enabled lic_stddevcfg record per chosen form. afterBindData shows the total, used and
 * remaining counts in three labels.
 */
package kd.bos.license.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.formplugin.dataprovider.StandardDevGroupListDataProvider;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StandardDevGroupListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // List rows come from this custom provider rather than the default one.
        args.setListDataProvider(new StandardDevGroupListDataProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The result is a HashSet of enabled fids, so the selected keys added below count only
        // once if they are already enabled.
        Set<String> enableDataKeys = this.getAllEnableIds();
        switch (operateKey) {
            case "enable": {
                Object[] primaryKeyValues = operate.getListSelectedData().getPrimaryKeyValues();
                // Example: with 5 rows enabled and a total of 6, selecting 2 disabled rows gives 7
                // and cancels, while selecting 1 enabled row and 1 disabled row gives 6 and
                // passes.
                enableDataKeys.addAll(
                        Arrays.stream(primaryKeyValues)
                                .map(Object::toString)
                                .collect(Collectors.toSet())
                );
                // Total licensed number of standard development forms
                int sum = LicenseServiceHelper.getTotalNumber(252L);
                if (enableDataKeys.size() > sum) {
                    String errorMessage = ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u5df2\u7ecf\u8d85\u8fc7%s\u7684\u6700\u5927\u8bb8\u53ef\u6570\u91cf\u3002",
                            "StandardDevGroupListPlugin_3", "bos-license-formplugin",
                            LicenseGroupUtil.getLicenseGroup("2").get("252"));
                    // Setting the cancel message and cancel flag stops the operation, and the tip
                    // notification shows the same localized text to the user.
                    args.setCancelMessage(errorMessage);
                    args.setCancel(true);
                    this.getView().showTipNotification(errorMessage);
                }
                break;
            }
            case "new_donothing":
                // The new operation is refused once the enabled count reaches the total (for
                // example 6 of 6), because even one more form would pass the cap; the exact count
                // is checked again in closedCallBack.
                if (enableDataKeys.size() >= LicenseServiceHelper.getTotalNumber(252L)) {
                    String errorMessage = ResManager.loadKDString("\u65b0\u589e\u5931\u8d25\uff0c\u5df2\u7ecf\u8d85\u8fc7%s\u7684\u6700\u5927\u8bb8\u53ef\u6570\u91cf\u3002",
                            "StandardDevGroupListPlugin_4",
                            "bos-license-formplugin",
                            LicenseGroupUtil.getLicenseGroup("2").get("252"));
                    this.getView().showTipNotification(errorMessage);
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "enable":
                // Runs after the operation and clears fcomment on every enabled config row, not
                // only on the rows just selected.
                DB.execute(DBRoute.base, "update t_lic_standdevconfig set fcomment = '' where fstatus = 'true'");
                break;
            case "new_donothing":
                // The selector only opens when beforeDoOperation did not cancel, that is, while
                // the enabled count is still below the total.
                this.showFormF7();
                break;
            case "showapps":
                this.showAppF7();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only the form selector opened by showFormF7 registers this action id; the app selector
        // sets no callback.
        if ("formCallBack".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection rts = (ListSelectedRowCollection) event.getReturnData();
            if (null == rts || rts.isEmpty()) {
                return;
            }
            Set<String> enableDataKeys = this.getAllEnableIds();
            // The whole selection is rejected, and nothing is saved, if it would pass the total: 4
            // enabled plus 3 chosen against a total of 6 gives 7.
            if (enableDataKeys.size() + rts.size() >
                    LicenseServiceHelper.getTotalNumber(252L)) {
                String errorMessage = ResManager.loadKDString("\u65b0\u589e\u5931\u8d25\uff0c\u5df2\u7ecf\u8d85\u8fc7%s\u7684\u6700\u5927\u8bb8\u53ef\u6570\u91cf\u3002",
                        "StandardDevGroupListPlugin_4", "bos-license-formplugin",
                        LicenseGroupUtil.getLicenseGroup("2").get("252"));
                this.getView().showTipNotification(errorMessage);
                return;
            }
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            // Each chosen form becomes a new config record that points at the form's primary key,
            // starts enabled and records the current user as creator.
            for (ListSelectedRow rt : rts) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_stddevcfg");
                dynamicObject.set("bizobject", rt.getPrimaryKeyValue());
                dynamicObject.set("status", "true");
                dynamicObject.set("creater", RequestContext.get().getUserId());
                dynamicObjects.add(dynamicObject);
            }
            // All records are saved in one call, then the list is refreshed so the new rows
            // appear.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            this.getView().updateView();
        }
    }

    /**
     * Reads every config row and keeps the fid of the rows whose fstatus is exactly "true"; an
     * empty table gives an empty set.
     */
    private Set<String> getAllEnableIds() {
        return DB.query(DBRoute.base,
                "select fid,fstatus from t_lic_standdevconfig", rs -> {
                    Set<String> enableData = new HashSet<>(16);
                    while (rs.next()) {
                        if ("true".equals(rs.getString("fstatus"))) {
                            enableData.add(rs.getString("fid"));
                        }
                    }
                    return enableData;
                });
    }

    /**
     * Collects fentitytypeid from every config row whatever its status, so the form selector also
     * hides forms whose configuration is disabled.
     */
    private Set<Object> getAllEntities() {
        return DB.query(DBRoute.base,
                "select fentitytypeid from t_lic_standdevconfig", rs -> {
                    Set<Object> result = new HashSet<>(16);
                    while (rs.next()) {
                        result.add(rs.getObject("fentitytypeid"));
                    }
                    return result;
                });
    }

    /**
     * Shows the selector of licence-controlled applications.
     */
    private void showAppF7() {
        ListShowParameter listShowParameter = this.createAndSetListShowParameter(
                "bos_devportal_bizapp",
                "lic_showappsf7llist",
                ResManager.loadKDString("\u53ef\u878d\u5408\u5e94\u7528", "StandardDevGroupListPlugin_2", "bos-license-formplugin"),
                false
        );
        Set<String> allControlApps = LicenseCache.getAllControlApps();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // Single-select app list limited to the two isv values listed, to deploystatus "2", and to
        // the apps that LicenseCache reports as licence-controlled.
        QFilter filter = new QFilter("isv", "in", Arrays.asList("kingdee", " "))
                .and("deploystatus", "=", "2")
                .and("id", "in", allControlApps);
        listFilterParameter.setFilter(filter);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Shows the form selector; the selected forms are added in the close callback.
     */
    private void showFormF7() {
        ListShowParameter listShowParameter = this.createAndSetListShowParameter(
                "bos_formmeta",
                "bos_devp_formtreelistf7",
                ResManager.loadKDString("\u901a\u7528\u8868\u5355\u9009\u62e9", "StandardDevGroupListPlugin_1", "bos-license-formplugin"),
                true
        );
        List<String> list = Arrays.asList("kingdee", " ");
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // Uses the same isv list as showAppF7 but with "not in", and excludes any form that
        // already has a config row, so a form cannot be added twice through this selector.
        QFilter filter = new QFilter("modeltype", "<>", "BaseFormModel")
                .and("type", "=", "0")
                .and("isv", "not in", list)
                .and("id", "not in", this.getAllEntities());
        listFilterParameter.setFilter(filter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Creates a list show parameter with caption and form id.
     *
     * @param billFormId    bill form id
     * @param listFormId    list form id
     * @param caption       caption
     * @param isMultiSelect whether multiple rows can be selected
     */
    private ListShowParameter createAndSetListShowParameter(String billFormId, String listFormId, String caption, boolean isMultiSelect) {
        // ShowFormHelper builds the list parameter for the bill form, and the form id is then
        // replaced by the given list form.
        ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);
        param.setCaption(caption);
        param.setFormId(listFormId);
        return param;
    }

    private int getFormCount() {
        // Uses the same query as the operation checks, so the labels agree with the cap that is
        // enforced.
        return this.getAllEnableIds().size();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        int sum = LicenseServiceHelper.getTotalNumber(252L);
        int used = this.getFormCount();
        // Remaining equals total minus enabled, for example 10 − 7 = 3; the value is not clamped,
        // so it goes below zero if more rows are enabled than licensed.
        int last = sum - used;

        Label label_sum = this.getControl("label_sum");
        // Each label is null-checked, so layouts without some of these controls still bind without
        // error.
        if (label_sum != null) {
            label_sum.setText(String.valueOf(sum));
        }
        Label label_used = this.getControl("label_used");
        if (label_used != null) {
            label_used.setText(String.valueOf(used));
        }
        Label label_last = this.getControl("label_last");
        if (label_last != null) {
            label_last.setText(String.valueOf(last));
        }
    }


}
