/*
 * Mutable, serializable holder for the progress of a license sync. Its counters and flags are read
 * and written through plain getters and setters. It can be created empty or with all seven values
 * at once.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

/**
 * 同步许可（上传注册用户）的进度，以 JSON 存于许可缓存
 */
public class SyncLicenseProgressInfo implements Serializable {

    /**
     * Keeps the serialized form compatible while the field set stays unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** 是否正在同步 */
    private boolean syncing;
    /** 已同步数 */
    private int hasSyncNum;
    /** 需同步总数 */
    private int syncTotal;
    /** 更新许可是否成功 */
    private boolean updateSuccess;
    /** 下载许可是否成功 */
    private boolean downloadSuccess;
    /** 是否已结束 */
    private boolean finished;
    /** 是否出错 */
    private boolean error;

    /**
     * Starts with all flags false and both counts at 0, so new progress reads as not syncing, not
     * finished and without error.
     */
    public SyncLicenseProgressInfo() {
    }

    /**
     * The arguments are positional, and five of them are booleans, so swapping two of them still
     * compiles but sets the wrong flags.
     */
    public SyncLicenseProgressInfo(boolean syncing, int hasSyncNum, int syncTotal, boolean updateSuccess,
            boolean downloadSuccess, boolean finished, boolean error) {
        this.syncing = syncing;
        this.hasSyncNum = hasSyncNum;
        this.syncTotal = syncTotal;
        this.updateSuccess = updateSuccess;
        this.downloadSuccess = downloadSuccess;
        this.finished = finished;
        this.error = error;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    /**
     * Together with getSyncTotal this gives the done and total counts. For example, 30 of 120
     * means a quarter of the users are synced.
     */
    public int getHasSyncNum() {
        return hasSyncNum;
    }

    public void setHasSyncNum(int hasSyncNum) {
        this.hasSyncNum = hasSyncNum;
    }

    public int getSyncTotal() {
        return syncTotal;
    }

    public void setSyncTotal(int syncTotal) {
        this.syncTotal = syncTotal;
    }

    public boolean isUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public void setDownloadSuccess(boolean downloadSuccess) {
        this.downloadSuccess = downloadSuccess;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
