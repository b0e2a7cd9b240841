// Stand-in for the vendor's licence server, which cannot be had: it always refuses.
// Every call returns a refusal with its reason; no setting, key or date can make it accept.
package kd.bos.licenseserver;

public final class LicenseServer {

    public static final String UNAVAILABLE = "许可服务器不可用：无法连接许可服务器";

    private LicenseServer() {
    }

    /** 正版验证 */
    public static Answer validateProduct() {
        return new Answer(UNAVAILABLE);
    }

    /** 下载许可 */
    public static Answer downloadLicense() {
        return new Answer(UNAVAILABLE);
    }

    /** 同步用户与许可分组 */
    public static Answer syncUserGroup(boolean isTest) {
        return new Answer(UNAVAILABLE);
    }

    /** The server's answer; only refusals can be made. */
    public static final class Answer {
        private final String reason;

        private Answer(String reason) {
            this.reason = reason;
        }

        public boolean isAccepted() {
            return false;
        }

        public String getReason() {
            return reason;
        }
    }
}
