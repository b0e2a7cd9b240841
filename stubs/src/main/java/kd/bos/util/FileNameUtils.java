// Stand-in for the host platform: storage path of an exported file.
package kd.bos.util;

public class FileNameUtils {
    /** "/<tenant>/<account>/<app>/export/<id>/<file name>" */
    public static String getExportFileName(String tenantId, String accountId, String appId, String id, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/export/" + id + "/" + fileName;
    }
}
