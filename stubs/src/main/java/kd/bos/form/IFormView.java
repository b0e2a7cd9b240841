// Stand-in for the host platform: a shown form (view) as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getFormId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    IFormView getParentView();
    IFormView getView(String pageId);
    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);
    void showTipNotification(String msg);
    void showTipNotification(String msg, int delay);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showSuccessNotification(String msg, int delay);
    void showMessage(String msg);
    void showConfirm(String msg, MessageBoxOptions options);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void setVisible(Boolean visible, String... keys);
    void updateView();
    void updateView(String key);
    void returnDataToParent(Object data);
    void close();
    void activate();
    void sendFormAction(IFormView view);
}
