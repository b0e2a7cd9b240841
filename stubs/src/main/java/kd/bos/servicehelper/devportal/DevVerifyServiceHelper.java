// Stand-in for the host platform: developer-portal checks; the OEM flag comes from setting kd.oem.
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(System.getProperty("kd.oem", "false").trim());
    }
}
