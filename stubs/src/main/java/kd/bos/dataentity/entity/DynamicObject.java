// Stand-in for the host platform: an entity instance. Property names are matched without regard
// to case; dotted paths go through references ("group.name"); "<ref>_id" is the reference's key;
// values for properties outside the type are kept too. A reference set to a key is resolved on
// first read (kd.bos.orm.impl.OrmEngine).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.OrmEngine;

import com.alibaba.fastjson2.annotation.JSONType;

@JSONType(serializer = kd.bos.dataentity.serialization.DynamicObjectJsonWriter.class)
public class DynamicObject {
    private DynamicObjectType type;
    private final TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean fromDatabase;
    private DynamicObject parent;

    /** Key of a reference that is not (yet) loaded; {@code missing} once a lookup found nothing. */
    public static final class RefKey {
        public final Object key;
        public boolean missing;

        public RefKey(Object key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return String.valueOf(key);
        }
    }

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    private DynamicProperty prop(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private String pkName() {
        return type == null ? "id" : type.getPkName();
    }

    public Object getPkValue() {
        Object v = values.get(pkName());
        return v instanceof RefKey ? ((RefKey) v).key : v;
    }

    /** Names of the properties that hold a value (loaded or set). */
    public Set<String> getHeldNames() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    public boolean isHeld(String name) {
        return values.containsKey(name);
    }

    /** The stored value as is (a reference may be a {@link RefKey}); no lookups. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** Stores a value as is, without conversion (for the ORM). */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        DynamicProperty p = prop(name);
        if (p != null) {
            if (p.isEntry()) {
                DynamicObjectCollection c = fromDatabase && getPkValue() != null
                        ? OrmEngine.loadEntryRows(this, p) : new DynamicObjectCollection(p.getEntryType(), this);
                values.put(p.getName(), c);
                return c;
            }
            return null;
        }
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            DynamicProperty bp = prop(base);
            if ((bp != null && bp.isRef()) || values.containsKey(base)) {
                return keyOf(values.get(base));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(rest);
            }
        }
        return null;
    }

    private static Object keyOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof RefKey) {
            return ((RefKey) v).key;
        }
        return v;
    }

    private Object resolve(String name, Object v) {
        if (v instanceof RefKey) {
            RefKey rk = (RefKey) v;
            if (rk.missing) {
                return null;
            }
            DynamicProperty p = prop(name);
            DynamicObject ref = p == null ? null : OrmEngine.loadReference(p, rk.key);
            if (ref == null) {
                rk.missing = true;
                return null;
            }
            values.put(name, ref);
            return ref;
        }
        return v;
    }

    public void set(String name, Object value) {
        if (name == null) {
            return;
        }
        DynamicProperty p = prop(name);
        if (p == null && !values.containsKey(name)) {
            DynamicProperty bp = type == null ? null : type.getIdRef(name);
            if (bp != null) {
                values.put(bp.getName(), convert(bp, value));
                return;
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    ((DynamicObject) head).set(name.substring(dot + 1), value);
                    return;
                }
            }
        }
        values.put(p != null ? p.getName() : name, convert(p, value));
    }

    public static Object convert(DynamicProperty p, Object v) {
        if (p == null || v == null) {
            return v;
        }
        try {
            switch (p.getType()) {
                case "entry":
                    return v;
                case "ref":
                    if (v instanceof DynamicObject || v instanceof RefKey) {
                        return v;
                    }
                    if (v instanceof Number && ((Number) v).longValue() == 0 || v.toString().trim().isEmpty()) {
                        return null;
                    }
                    return new RefKey(OrmEngine.refKey(p, v));
                case "localestring":
                    if (v instanceof LocaleString) {
                        return v;
                    }
                    if (v instanceof Map) {
                        return LocaleString.fromMap((Map<String, String>) v);
                    }
                    return new LocaleString(v.toString());
                case "string":
                case "text":
                    if (v instanceof ILocaleString) {
                        return ((ILocaleString) v).getLocaleValue();
                    }
                    return v instanceof Number || v instanceof Boolean ? v.toString() : v;
                case "int":
                    if (v instanceof Number) {
                        return ((Number) v).intValue();
                    }
                    if (v instanceof Boolean) {
                        return (Boolean) v ? 1 : 0;
                    }
                    return v instanceof String && isNum((String) v) ? new BigDecimal(((String) v).trim()).intValue() : v;
                case "long":
                    if (v instanceof Number) {
                        return ((Number) v).longValue();
                    }
                    return v instanceof String && isNum((String) v) ? new BigDecimal(((String) v).trim()).longValue() : v;
                case "decimal":
                    if (v instanceof BigDecimal) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return new BigDecimal(v.toString());
                    }
                    return v instanceof String && isNum((String) v) ? new BigDecimal(((String) v).trim()) : v;
                case "boolean":
                    if (v instanceof Boolean) {
                        return v;
                    }
                    if (v instanceof Number) {
                        return ((Number) v).intValue() != 0;
                    }
                    if (v instanceof String) {
                        String s = ((String) v).trim();
                        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                            return Boolean.TRUE;
                        }
                        if (s.isEmpty() || "0".equals(s) || "false".equalsIgnoreCase(s)) {
                            return Boolean.FALSE;
                        }
                    }
                    return v;
                case "date":
                case "datetime":
                    if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
                        return new Date(((Date) v).getTime());
                    }
                    if (v instanceof LocalDateTime) {
                        return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
                    }
                    if (v instanceof LocalDate) {
                        return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
                    }
                    return v;
                default:
                    return v;
            }
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static boolean isNum(String s) {
        return s.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public String getString(String name) {
        return text(get(name));
    }

    /** A value as text: localestrings in the current language, objects by key, dates as "yyyy-MM-dd HH:mm:ss". */
    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    private static Number num(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof DynamicObject) {
            return num(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s);
    }

    public int getInt(String name) {
        return num(get(name)).intValue();
    }

    public long getLong(String name) {
        return num(get(name)).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Number n = num(v);
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public Date getDate(String name) {
        Object v = convert(new DynamicProperty(name, "datetime", null, null, null), get(name));
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            String s = ((String) v).trim();
            String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
            for (String pattern : patterns) {
                try {
                    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (java.text.ParseException ignore) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "DynamicObject" : type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sb.append(first ? "" : ", ").append(e.getKey()).append('=');
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                sb.append(((DynamicObject) v).getDataEntityType() == null ? "" : ((DynamicObject) v).getDataEntityType().getName())
                        .append('#').append(((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                sb.append('[').append(((DynamicObjectCollection) v).size()).append(" rows]");
            } else {
                sb.append(v);
            }
            first = false;
        }
        return sb.append('}').toString();
    }
}
