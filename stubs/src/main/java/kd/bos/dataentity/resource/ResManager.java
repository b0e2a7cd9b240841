// Stand-in for the host platform: resource texts (returns the given text, formatted only when arguments are given).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String id, String resource, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
