/*
 * Serializable value object for one license-assignment log entry, built through one of two
 * constructors. After construction, only the operation code can be changed.
 */
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 许可分配日志（t_lic_assignlog 的一行）。operate：0 分配，1 删除；status：成功与否
 */
public class LicenseAssignLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date opTime;
    private long operatorId;
    /**
     * These default to 0 so that entries made with the short constructor carry 0 rather than null
     * for the user and the group.
     */
    private Long assignUserId = 0L;
    private Long groupId = 0L;
    private int licenseSource;
    private int operate;
    private String description;
    private boolean status;

    /**
     * Used for entries that are not tied to one user or group; operate stays at 0, meaning assign.
     */
    public LicenseAssignLog(Date opTime, long operatorId, int licenseSource, String description, boolean status) {
        this.opTime = opTime;
        this.operatorId = operatorId;
        this.licenseSource = licenseSource;
        this.description = description;
        this.status = status;
    }

    /**
     * Delegates to the short constructor first and then sets the user, operation and group. A null
     * user or group id passed here replaces the 0 default.
     */
    public LicenseAssignLog(Date opTime, long operatorId, Long assignUserId, String description, int licenseSource,
            int operate, Long groupId, boolean status) {
        this(opTime, operatorId, licenseSource, description, status);
        this.assignUserId = assignUserId;
        this.operate = operate;
        this.groupId = groupId;
    }

    public Date getOpTime() {
        return opTime;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public Long getAssignUserId() {
        return assignUserId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public int getLicenseSource() {
        return licenseSource;
    }

    public int getOperate() {
        return operate;
    }

    /**
     * The only setter, so callers can reuse an entry for the delete operation (1) instead of
     * assign (0).
     */
    public void setOperate(int operate) {
        this.operate = operate;
    }

    public String getDescription() {
        return description;
    }

    public boolean isStatus() {
        return status;
    }
}
