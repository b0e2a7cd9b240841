// Stand-in for the host platform: attachment URLs; a download URL is "file://" + the stored file's absolute path.
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.fileservice.FileService;

public class AttachmentServiceHelper {
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return "file://" + FileService.resolve(param.getPath());
    }
}
