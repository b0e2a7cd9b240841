/*
 * Configures forms for the standard development group. The bizobject picker is replaced with a
 * form-tree list, and the chosen row is written back in closedCallBack. The bizapp picker is
 * filtered to deployed apps whose isv is in the allowed list. Outside modes 2 and 4 it also hides
 * apps tied to unbought license groups, unless that app is already configured. Saving is blocked
 * once the distinct configured form count reaches the licensed total, unless the current form is
 * already configured.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class StandardDevGroupConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Maps each license group key to the app id it unlocks. Keys are matched against the bought
     * groups, and values become app ids to exclude. Collectors.toMap would throw on a duplicate
     * key.
     */
    private static Map<String, String> offLicGroupAndAppId = Stream.of(new String[][]{
        { "9", "2AN7+R08B0/5"},
        { "411", "0DUMFA=HL9S1"},
        { "410", "101/NKY=9OLA"},
        { "412", "eae607fb000152ac"},
        { "409", "SE7/UZFDVIE"}
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    public void registerListener(final EventObject e) {
        super.registerListener(e);
        BasedataEdit bizObject = getControl("bizobject");
        // The plugin registers itself as the listener for both fields, so beforeF7Select must
        // branch on the source key.
        bizObject.addBeforeF7SelectListener(this);

        BasedataEdit bizapp = getControl("bizapp");
        bizapp.addBeforeF7SelectListener(this);
    }

	private ListShowParameter createAndSetListShowParameter(String billFormId, String listFormId, String caption,
			boolean isMultiSelect) {
		// createShowListForm builds list parameters for billFormId. The form id is then overridden
		// so the chosen list form renders those rows.
		ListShowParameter param = ShowFormHelper.createShowListForm(billFormId, isMultiSelect);

		param.setCaption(caption);
		param.setFormId(listFormId);
		return param;
	}

	public void closedCallBack(final ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		// This action id matches the CloseCallBack set in beforeF7Select. Only the first returned
		// row is used, and an empty or null selection leaves the field unchanged.
		if ("formCallBack".equalsIgnoreCase(actionId)) {
			ListSelectedRowCollection rt = (ListSelectedRowCollection) event.getReturnData();
			if (rt != null && !rt.isEmpty()) {
				getModel().setValue("bizobject", rt.get(0).getPrimaryKeyValue());
			}
		}

	}        

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        // The same two values serve opposite roles: bizobject excludes these isv values, while
        // bizapp allows only them.
        List<String> list = Arrays.asList("kingdee"," ");
        if (key.equals("bizobject")) {
            // The default F7 is cancelled so a form-tree list can be shown in its place.
            evt.setCancel(true);
            ListShowParameter listShowParameter = this.createAndSetListShowParameter("bos_formmeta",
                "bos_devp_formtreelistf7", ResManager.loadKDString("通用表单选择",
                    "StandardDevGroupConfigPlugin_0", "bos-license-formplugin", new Object[0]), false);

            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            // Lists forms whose model type is not BaseFormModel, whose type is "0", and whose isv
            // is outside the list.
            QFilter filter = new QFilter("modeltype", "<>", "BaseFormModel").and("type", "=", "0").and("isv", "not in", list);
            listFilterParameter.setFilter(filter);
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "formCallBack"));
            this.getView().showForm(listShowParameter);
        } else if (key.equals("bizapp")) {
            List<String> offLineAppIds = new ArrayList<>(5);
            int modeType = LicenseServiceHelper.getModeType();
            // 模式 2、4 之外，排除未购买的许可分组对应的应用
            if (2 != modeType && 4 != modeType) {
                Map<String, String> hasBoughtRegLicGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
                // For example, if only group "9" is bought, the app ids for groups 411, 410, 412
                // and 409 are added, giving four exclusions.
                for (Map.Entry<String, String> groupAndAppId : offLicGroupAndAppId.entrySet()) {
                    if (!hasBoughtRegLicGroup.containsKey(groupAndAppId.getKey())) {
                        offLineAppIds.add(groupAndAppId.getValue());
                    }
                }

                if (!CollectionUtils.isEmpty(offLineAppIds)) {
                    // 已有配置数据的应用不排除
                    DynamicObject[] load = BusinessDataServiceHelper.load("lic_stddevcfg", "bizapp", new QFilter[]{new QFilter("bizapp", "in", offLineAppIds)});
                    if (load != null) {
                        for (DynamicObject obj : load) {
                            offLineAppIds.remove(obj.getString("bizapp_id"));
                        }
                    }
                }
            }

            FormShowParameter showParameter = evt.getFormShowParameter();
            // The filter is applied only when the F7 opens a list. Other show parameter types are
            // left unchanged.
            if (showParameter instanceof ListShowParameter) {
                ListShowParameter listShowParameter = (ListShowParameter) showParameter;
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                QFilter filter = new QFilter("isv", "in", list).and("deploystatus", "=", "2");
                if (!CollectionUtils.isEmpty(offLineAppIds)) {
                    // The id exclusion is added only when something remains to exclude.
                    filter.and(new QFilter("id", "not in", offLineAppIds));
                }
                listFilterParameter.setFilter(filter);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // If no business object is chosen, formId stays empty.
        DynamicObject bizObj = (DynamicObject) getModel().getValue("bizobject");
        String formId = "";
        if (bizObj != null) {
            formId = bizObj.getString("id");
        }
        if ("save".equals(operateKey)) {
            // 保存时已达配置上限，且当前表单未配置过，则阻止保存
            if (isOverLimit() && !getForms().contains(formId)) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("已达到最大可配置数，无法新增。",
                        "StandardDevGroupConfigPlugin_1", "bos-license-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断已配置的表单数量是否达到许可上限
     */
    private boolean isOverLimit() {
        // 获取授权配置数
        int sum = LicenseServiceHelper.getTotalNumber(252L);
        // 获取已配置的表单数
        int entityCount = getFormCount();
        // Uses >= so reaching the licensed total counts as full. A total of 0 blocks every form
        // that is not yet configured.
        if (entityCount >= sum) {
            return true;
        }
        return false;
    }

    /**
     * 获取已配置的表单数量
     */
    private int getFormCount() {
        // COUNT DISTINCT counts a form with several config rows only once, which matches the
        // membership check done with getForms.
        String sql = "SELECT COUNT(DISTINCT FENTITYTYPEID) ENTITYCOUNT FROM T_LIC_STANDDEVCONFIG";
        return DB.query(DBRoute.base, sql, k -> {
            int count = 0;
            // The aggregate returns one row, so the loop just reads that value. It stays 0 if no
            // row comes back.
            while (k.next()) {
                count = k.getInt("ENTITYCOUNT");
            }
            return count;
        });
    }

    /**
     * Loads every configured form id. The HashSet removes the duplicates that the query, having no
     * DISTINCT, can return.
     */
    private Set<String> getForms() {
        String sql = "SELECT FENTITYTYPEID FROM T_LIC_STANDDEVCONFIG";
        return DB.query(DBRoute.base, sql, k -> {
            Set<String> forms = new HashSet<>(16);
            while (k.next()) {
                forms.add(k.getString("FENTITYTYPEID"));
            }
            return forms;
        });
    }
}
