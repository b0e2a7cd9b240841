/*
 * Opens the job progress form as a modal window for a job, passing JobInfo under the custom
 * parameter "jobinfo" and registering the callback to run when it closes.
 */
package kd.bos.license.task;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.JobInfo;

/**
 * 许可任务的进度界面
 */
public class LicenseJobForm {

    /** 任务进度表单 */
    public static final String FORM_JOB_PROGRESS = "bos_jobprogress";

    private LicenseJobForm() {
    }

    /**
     * 打开任务的进度界面，关闭时回调
     */
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_JOB_PROGRESS);
        parameter.setCustomParam("jobinfo", jobInfo);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
