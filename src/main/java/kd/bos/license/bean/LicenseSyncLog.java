package kd.bos.license.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * 许可同步日志（lic_licensesynclog）。operator：用户id；0 或 -1 为接口触发，-10000 为重建缓存触发
 */
public class LicenseSyncLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long operator;
    private Date operateDate;
    private String operation;
    private boolean success;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public Date getOperateDate() {
        return operateDate;
    }

    public void setOperateDate(Date operateDate) {
        this.operateDate = operateDate;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
