// Stand-in for the host platform: string helpers of the config client.
package kd.bos.config.client.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
