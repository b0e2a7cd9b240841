// Stand-in for the host platform: database access, run as written on H2 (MODE=MSSQLServer) at setting kd.db.url.
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.tx.TX;

/**
 * Every route uses the base database. Inside an open transaction of the thread (TX) all work runs on
 * that transaction's connection; outside, each call takes its own autocommit connection.
 */
public final class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    static final String[] SCHEMA_SCRIPTS = {"platform/schema.sql", "license/schema.sql"};
    static final String ID_SEQUENCE = "KD_GLOBAL_ID";
    /** Initialised URLs, each with a connection kept open so an in-memory database lives on. */
    private static final Map<String, Connection> KEEPERS = new HashMap<>();

    private DB() {
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    // ---------------------------------------------------------------- connections

    /** JDBC URL of the base database: setting kd.db.url, MODE=MSSQLServer added when missing. */
    public static String getUrl() {
        return normalize(System.getProperty("kd.db.url", DEFAULT_URL));
    }

    static String normalize(String url) {
        String u = url.trim();
        if (u.startsWith("jdbc:h2:") && !u.toUpperCase().contains(";MODE=")) {
            u = u + ";MODE=MSSQLServer";
        }
        return u;
    }

    /**
     * A new autocommit JDBC connection to the URL (the caller closes it). On the first use of the URL in
     * this JVM the schema scripts run first (classpath platform/schema.sql, then license/schema.sql).
     */
    public static Connection openConnection(String url) throws SQLException {
        String u = normalize(url);
        ensureInitialised(u);
        Connection c = DriverManager.getConnection(u);
        c.setAutoCommit(true);
        return c;
    }

    /**
     * Once per database (URL up to the first ';') in this JVM: runs the schema scripts unless the database
     * already has the id sequence (a file database initialised by an earlier run), then creates the sequence.
     */
    private static synchronized void ensureInitialised(String url) throws SQLException {
        int semi = url.indexOf(';');
        String key = semi < 0 ? url : url.substring(0, semi);
        if (KEEPERS.containsKey(key)) {
            return;
        }
        Connection keeper = DriverManager.getConnection(url);
        keeper.setAutoCommit(true);
        KEEPERS.put(key, keeper);
        boolean initialised;
        try (PreparedStatement ps = keeper.prepareStatement(
                "select count(1) from information_schema.sequences where upper(sequence_name) = ?")) {
            ps.setString(1, ID_SEQUENCE);
            try (ResultSet rs = ps.executeQuery()) {
                initialised = rs.next() && rs.getInt(1) > 0;
            }
        }
        if (initialised) {
            return;
        }
        for (String script : SCHEMA_SCRIPTS) {
            runScript(keeper, script);
        }
        try (Statement st = keeper.createStatement()) {
            st.execute("create sequence if not exists " + ID_SEQUENCE + " start with 1000000000");
        }
    }

    private static void runScript(Connection c, String resource) throws SQLException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null || cl.getResource(resource) == null) {
            cl = DB.class.getClassLoader();
        }
        InputStream in = cl.getResourceAsStream(resource);
        if (in == null) {
            return;
        }
        StringBuilder stmt = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
             Statement st = c.createStatement()) {
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("--")) {
                    continue;
                }
                stmt.append(line).append('\n');
                if (t.endsWith(";")) {
                    runScriptStatement(st, resource, stmt.toString());
                    stmt.setLength(0);
                }
            }
            if (stmt.toString().trim().length() > 0) {
                runScriptStatement(st, resource, stmt.toString());
            }
        } catch (java.io.IOException e) {
            throw new SQLException("cannot read " + resource, e);
        }
    }

    private static void runScriptStatement(Statement st, String resource, String sql) throws SQLException {
        String s = stripSemicolon(sql);
        if (s.isEmpty()) {
            return;
        }
        try {
            st.execute(s);
        } catch (SQLException e) {
            throw new SQLException(resource + ": " + e.getMessage() + " in: " + s, e.getSQLState(), e);
        }
    }

    static String stripSemicolon(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static <T> T work(String sql, Work<T> w) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return w.run(tx);
            }
            try (Connection c = openConnection(getUrl())) {
                return w.run(c);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(stripSemicolon(sql));
        setParams(ps, params);
        return ps;
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, jdbcValue(params[i]));
        }
    }

    /** The value as a JDBC parameter: a plain java.util.Date becomes a Timestamp, a Character a String. */
    public static Object jdbcValue(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)
                && !(v instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return v instanceof Character ? v.toString() : v;
    }

    // ---------------------------------------------------------------- queries and updates

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return work(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /** Rows of the query, read at once into a DataSet (column names: labels, upper-case ones lower-cased). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, ListDataSet::fromResultSet);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return work(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return work(sql, c -> {
            try (PreparedStatement ps = prepare(c, sql, null)) {
                for (Object[] params : paramsList) {
                    setParams(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** A new unique long key, from the H2 sequence KD_GLOBAL_ID of the base database (starts at 1000000000). */
    public static long genGlobalLongId() {
        String sql = "select next value for " + ID_SEQUENCE;
        return work(sql, c -> {
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                rs.next();
                return rs.getLong(1);
            }
        });
    }
}
