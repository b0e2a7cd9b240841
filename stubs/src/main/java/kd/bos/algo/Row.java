// Stand-in for the host platform: one row of a DataSet, read by field name (case ignored) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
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

    public String getString(int index) {
        Object v = values[index];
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

    public String getString(String name) {
        return getString(meta.getFieldIndex(name));
    }

    /** The value as a number: booleans as 1/0, text parsed; null for null or blank text. */
    private Number number(int index) {
        Object v = values[index];
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Integer getInteger(int index) {
        Number n = number(index);
        return n == null ? null : n.intValue();
    }

    public Integer getInteger(String name) {
        return getInteger(meta.getFieldIndex(name));
    }

    public Long getLong(int index) {
        Number n = number(index);
        return n == null ? null : n.longValue();
    }

    public Long getLong(String name) {
        return getLong(meta.getFieldIndex(name));
    }

    public Date getDate(int index) {
        Object v = values[index];
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        if (v instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) v).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
    }

    public Date getDate(String name) {
        return getDate(meta.getFieldIndex(name));
    }
}
