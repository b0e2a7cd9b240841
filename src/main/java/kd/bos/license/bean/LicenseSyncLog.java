/*
 * Serializable record of one license sync step that callers fill only through setters, such as the
 * download step in UpdateLicGroupUser.
 */
package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 许可同步日志（lic_licensesynclog）。operator：用户id；0 或 -1 为接口触发，-10000 为重建缓存触发
 */
public class LicenseSyncLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long that stays null unless setOperator is called. Per the class comment, 0 or -1 marks an
     * interface call and -10000 a cache rebuild.
     */
    private Long operator;
    private Date operateDate;
    private String operation;
    private boolean success;
    private String description;

    /**
     * No getters are declared here, so these values can be read only by something that reads the
     * fields directly, such as serialization.
     */
    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public void setOperateDate(Date operateDate) {
        this.operateDate = operateDate;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
