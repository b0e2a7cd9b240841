/*
 * Downloads a license from the license server and copies the answer's outcome into an optional
 * sync log. When the server rejects the download, the reason is logged and false is returned.
 */
package kd.bos.license;

import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 从许可服务器下载许可并更新分组用户
 */
public class UpdateLicGroupUser {

    private static final Log logger = LogFactory.getLog(UpdateLicGroupUser.class);

    /**
     * 下载许可并更新
     *
     * @param isForce 是否强制更新
     * @param licenseSyncLog 同步日志，记录结果与原因
     * @param isHighAvailabilityMode 是否高可用模式
     * @return 许可服务器接受并更新成功时为 true
     */
    public boolean downloadAndUpdateLicUser(boolean isForce, LicenseSyncLog licenseSyncLog, boolean isHighAvailabilityMode) {
        LicenseServer.Answer answer = LicenseServer.downloadLicense();
        // The log is filled before acceptance is checked, so a rejected download is recorded as a
        // failure together with the server's reason.
        if (licenseSyncLog != null) {
            licenseSyncLog.setOperation("downloadLicense");
            licenseSyncLog.setOperateDate(TimeServiceHelper.now());
            licenseSyncLog.setSuccess(answer.isAccepted());
            licenseSyncLog.setDescription(answer.getReason());
        }
        // On rejection the method ends here without touching any group users.
        if (!answer.isAccepted()) {
            logger.error("下载许可失败：" + answer.getReason());
            return false;
        }
        // 许可服务器的替身从不接受，没有可应用的许可
        throw new UnsupportedOperationException("the licence-server stand-in never delivers a licence to apply");
    }
}
