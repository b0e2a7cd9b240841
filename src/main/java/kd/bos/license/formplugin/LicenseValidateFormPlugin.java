/*
 * Drives a genuine-software check form. Before binding, it fills labels and text fields with
 * localized text for both possible results. The btn_validate toolbar item calls productValidate
 * and switches the tab control to the genuine or nongenuine page based on the result.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseValidateFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The texts are set in beforeBindData so they are in place when the form first renders.
        // The texts for both outcomes are filled even though only one tab is shown.
        Label label = this.getControl("labelap");
        label.setText(ResManager.loadKDString("为保障你的合法权益，请定期进行正版验证",
                "LicenseValidateFormPlugin_1", "bos-license-formplugin", new Object[0]));
        Label label1 = this.getControl("labelap1");
        label1.setText(ResManager.loadKDString("温馨提醒：请确保您的电脑已连接互联网",
                "LicenseValidateFormPlugin_2", "bos-license-formplugin", new Object[0]));
        this.getModel().setValue("textfield3", ResManager.loadKDString("金蝶产品验证",
                "LicenseValidateFormPlugin_0", "bos-license-formplugin", new Object[0]));
        this.getModel().setValue("textfield2", ResManager.loadKDString("恭喜！您当前使用的是正版软件。",
                "LicenseValidateFormPlugin_3", "bos-license-formplugin", new Object[0]));
        this.getModel().setValue("textfield211", ResManager.loadKDString("很遗憾，您当前使用的不是正版软件。",
                "LicenseValidateFormPlugin_4", "bos-license-formplugin", new Object[0]));
        this.getModel().setValue("textfield21", ResManager.loadKDString("购买正版产品，享受原厂服务。",
                "LicenseValidateFormPlugin_5", "bos-license-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering on the toolbar key "toolbarap" sends clicks on all of its items to
        // itemClick, which then filters by item key.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btn_validate".equals(key)) {
            // The check runs on each click, so users can validate again after restoring
            // connectivity. A true result selects the genuine tab and false selects the nongenuine
            // tab.
            boolean validate = LicenseServiceHelper.productValidate();
            Tab tab = this.getControl("tabap");
            if (validate) {
                //正版
                tab.activeTab("genuine");
            } else {
                //非正版
                tab.activeTab("nongenuine");
            }
        }
    }
}
