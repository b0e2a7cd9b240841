/*
 * Backs a notice that a new license was detected. The message text is bound after data binding.
 * bar_detail opens the lic_updatelicense comparison form modally. For bar_remind, beforeClick
 * clears the trial table while holding the license cache write lock. If the lock cannot be taken,
 * the click is cancelled and a tip is shown.
 */
package kd.bos.license.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseUpdateUtil;

public class LicenseUpdateNoticePlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        addClickListeners("bar_remind", "bar_detail");
    }

    @Override
    public void click(EventObject evt) {
        Button button = (Button) evt.getSource();
        // Lowercasing the key makes the match ignore the case used in the control key.
        String key = button.getKey().toLowerCase();
        if ("bar_detail".equals(key)) {
            showUpdateLicenseForm();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button button = (Button) evt.getSource();
        String key = button.getKey().toLowerCase();
        if ("bar_remind".equals(key)) {
            // This work is done in beforeClick rather than click so the click can be cancelled
            // while another admin holds the lock by viewing the trial page. The lock is released
            // right after the table is cleared.
            if (LicenseCache.requireWriteLock()) {
                LicenseUpdateUtil.clearTrialTable();
                LicenseCache.releaseWriteLock();
            } else {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前有管理员正在浏览试算界面，请稍后再试。",
                        "LicenseUpdateNoticePlugin_0", "bos-license-formplugin"));
            }
        }
    }

    private void showUpdateLicenseForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_updatelicense");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("message", ResManager.loadKDString("系统检测到新的许可，请查看新旧许可的差异，以确定是否需要更新。", "LicenseUpdateNoticePlugin_1", "bos-license-formplugin"));
        // Setting the model value alone does not refresh the client. updateView sends the new
        // message to the page.
        this.getView().updateView("message");
    }
}
