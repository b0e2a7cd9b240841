/*
 * Serializable, immutable error record returned from license assignment. Its type says whether the
 * id and name refer to a whole group that failed or to a single user.
 */
package kd.bos.license.api.bean;

import java.io.Serializable;

/**
 * 许可分配错误：分组级错误（如站点数不足）或单个用户的错误
 */
public class LicenseError implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GROUP means no user in the group was assigned; USER means only that user failed while the
     * others may have succeeded.
     */
    public enum LicenseErrorType {
        /** 分组错误，整组失败 */
        GROUP,
        /** 用户错误，仅该用户失败 */
        USER
    }

    /**
     * Decides how id and name are read: as a group id and name for GROUP, or as a user id and name
     * for USER.
     */
    private LicenseErrorType errorType;
    /** 分组id或用户id */
    private Long id;
    /** 分组名或用户名 */
    private String name;
    private String errorReason;

    public LicenseError(LicenseErrorType errorType, Long id, String name, String errorReason) {
        this.errorType = errorType;
        this.id = id;
        this.name = name;
        this.errorReason = errorReason;
    }

    public LicenseErrorType getErrorType() {
        return errorType;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
