// Stand-in for the host platform: logger factory. Writes to stderr at or above the level named by the
// setting kd.log.level (debug, info, warn, error; default off = quiet).
package kd.bos.logging;

import java.util.Locale;

public class LogFactory {
    private static final String[] LEVELS = {"debug", "info", "warn", "error"};

    public static Log getLog(Class<?> cls) {
        String name = cls.getName();
        return new Log() {
            public void info(String msg) { write(1, msg, null); }
            public void warn(String msg) { write(2, msg, null); }
            public void error(String msg) { write(3, msg, null); }
            public void error(String msg, Throwable t) { write(3, msg, t); }
            public void error(Throwable t) { write(3, String.valueOf(t), t); }

            private void write(int level, String msg, Throwable t) {
                if (level < threshold()) {
                    return;
                }
                System.err.println("[" + LEVELS[level].toUpperCase(Locale.ENGLISH) + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        };
    }

    private static int threshold() {
        String level = System.getProperty("kd.log.level", "off").trim().toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
}
