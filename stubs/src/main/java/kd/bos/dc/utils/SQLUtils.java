// Stand-in for the host platform: closes JDBC resources quietly.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public final class SQLUtils {
    private SQLUtils() {
    }

    public static void cleanup(ResultSet rs, Statement st, Connection conn) {
        close(rs);
        close(st);
        close(conn);
    }

    private static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignore) {
                // closing only
            }
        }
    }
}
