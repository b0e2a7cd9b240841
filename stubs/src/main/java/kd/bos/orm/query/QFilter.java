// Stand-in for the host platform: a query condition "property cp value" with nested and/or parts,
// evaluated left to right: a.and(b).or(c) is ((a AND b) OR c). The ORM turns it into SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String EMPTY_OR_NOT_EXISTS = "emptyOrNotExists";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim();
        this.value = value;
    }

    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, EMPTY_OR_NOT_EXISTS, null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Nested parts in order; with {@code recursive} the parts' own nests follow each part. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.getFilter().getNests(true));
            }
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(simpleText());
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.getOp().toUpperCase()).append(' ').append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    private String simpleText() {
        String c = cp.toLowerCase();
        if (c.equals("is null") || c.equals("is not null")) {
            return property + " " + cp;
        }
        if (EMPTY_OR_NOT_EXISTS.equalsIgnoreCase(cp)) {
            return property + " is empty or not exists";
        }
        return property + " " + cp + " " + text(value);
    }

    private static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : (Collection<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(text(o));
            }
            return sb.append(')').toString();
        }
        if (v.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < Array.getLength(v); i++) {
                sb.append(i > 0 ? "," : "").append(text(Array.get(v, i)));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof QEmptyValue) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v + "'";
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
