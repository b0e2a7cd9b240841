// Stand-in for the host platform: server time (the real clock).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() { return new Date(); }
}
