// Stand-in for the host platform: standard error messages.
package kd.bos.login.utils;

import kd.bos.dataentity.resource.ResManager;

public class ErrorCodeUtils {
    public static String getDBIntralError() {
        return ResManager.loadKDString("数据库连接信息缺失，请联系管理员。", "ErrorCodeUtils_0", "bos-login");
    }
}
