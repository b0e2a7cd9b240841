package kd.bos.license.api;

import java.util.List;
import java.util.Map;

/**
 * 许可服务（由 ServiceFactory 通过 java.util.ServiceLoader 查找实现）
 */
public interface ILicenseService {

    /**
     * 与许可服务器同步用户与许可分组
     *
     * @param isTest 是否以试算方式同步
     * @return success、endNow（"true" 表示到此结束）、errorMsg 等
     */
    Map<String, Object> syncUserGroup(boolean isTest);

    /**
     * 记录许可分配日志
     */
    void addAssignLogs(List<LicenseAssignLog> logs);
}
