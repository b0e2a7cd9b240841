// Stand-in for the host platform: the in-memory DataSet (rows as Object[] in RowMeta field order).
package kd.bos.algo;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.db.DB;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /**
     * Reads all rows of the result set. Field names are the column labels; labels without lower-case
     * letters (unquoted aliases, which H2 upper-cases) are lower-cased.
     */
    public static ListDataSet fromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        int[] sqlTypes = new int[n];
        for (int i = 0; i < n; i++) {
            String label = md.getColumnLabel(i + 1);
            if (label.equals(label.toUpperCase())) {
                label = label.toLowerCase();
            }
            sqlTypes[i] = md.getColumnType(i + 1);
            fields[i] = new Field(label, DataType.fromSqlType(sqlTypes[i]));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = read(rs, i + 1, sqlTypes[i], fields[i].getDataType());
            }
            rows.add(v);
        }
        return new ListDataSet(new RowMeta(fields), rows);
    }

    private static Object read(ResultSet rs, int col, int sqlType, DataType type) throws SQLException {
        Object v;
        switch (type) {
            case StringType:
                v = rs.getString(col);
                break;
            case IntegerType:
                v = rs.getInt(col);
                break;
            case DateType:
                v = rs.getDate(col);
                break;
            case TimestampType:
                v = sqlType == Types.TIME ? rs.getTime(col) : rs.getTimestamp(col);
                break;
            case BinaryType:
                v = rs.getBytes(col);
                break;
            default:
                v = rs.getObject(col);
                if (v instanceof Clob) {
                    v = rs.getString(col);
                }
        }
        return rs.wasNull() ? null : v;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException("no more rows");
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /**
     * This stub's close does nothing, since rows stay in memory; on the platform, closing a
     * DataSet frees the resources behind it.
     */
    @Override
    public void close() {
    }

    /**
     * The rows are put into a table of a private in-memory H2 database (one column per distinct field
     * name, typed after the field) and H2 selects those for which the expression holds.
     */
    @Override
    public DataSet filter(String expr) {
        if (expr == null || expr.trim().isEmpty() || rows.isEmpty()) {
            return new ListDataSet(meta, new ArrayList<>(rows));
        }
        List<Integer> cols = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        StringBuilder ddl = new StringBuilder("create table kd_rows (\"kd$rowno\" int");
        StringBuilder ins = new StringBuilder("insert into kd_rows values (?");
        for (int i = 0; i < meta.getFieldCount(); i++) {
            Field f = meta.getField(i);
            if (!seen.add(f.getName().toUpperCase())) {
                continue;
            }
            cols.add(i);
            ddl.append(", \"").append(f.getName().toUpperCase().replace("\"", "\"\"")).append("\" ")
                    .append(f.getDataType().sqlType);
            ins.append(",?");
        }
        ddl.append(')');
        ins.append(')');
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE")) {
            try (Statement st = c.createStatement()) {
                st.execute(ddl.toString());
            }
            try (PreparedStatement ps = c.prepareStatement(ins.toString())) {
                for (int r = 0; r < rows.size(); r++) {
                    Object[] row = rows.get(r);
                    ps.setInt(1, r);
                    for (int k = 0; k < cols.size(); k++) {
                        Object v = DB.jdbcValue(row[cols.get(k)]);
                        if (meta.getDataType(cols.get(k)) == DataType.AnyType && v != null) {
                            v = v.toString();
                        }
                        ps.setObject(k + 2, v);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            List<Object[]> kept = new ArrayList<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("select \"kd$rowno\" from kd_rows where (" + expr + ") order by 1")) {
                while (rs.next()) {
                    kept.add(rows.get(rs.getInt(1)));
                }
            }
            return new ListDataSet(meta, kept);
        } catch (SQLException e) {
            throw new IllegalArgumentException("DataSet filter failed: " + e.getMessage() + " [" + expr + "]", e);
        }
    }
}
