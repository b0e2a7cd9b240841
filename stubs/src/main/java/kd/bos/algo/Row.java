// Stand-in for the host platform: one row of a DataSet, read by field name (case ignored) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    private Object value(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object v = value(name);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        return v.toString();
    }

    /** The value as a number: booleans as 1/0, text parsed; null for null or blank text. */
    private Number number(String name) {
        Object v = value(name);
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Integer getInteger(String name) {
        Number n = number(name);
        return n == null ? null : n.intValue();
    }

    public Long getLong(String name) {
        Number n = number(name);
        return n == null ? null : n.longValue();
    }

    /** Date and time columns are read as java.sql dates and timestamps (ListDataSet), so the value is one already. */
    public Date getDate(String name) {
        return (Date) value(name);
    }
}
