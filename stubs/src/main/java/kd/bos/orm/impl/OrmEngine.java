// Stand-in for the host platform: the ORM behind BusinessDataServiceHelper, QueryServiceHelper,
// SaveServiceHelper and DeleteServiceHelper. Builds SQL (values as ? parameters) from the entity
// metadata and QFilters: dotted paths through references become LEFT JOINs, a path through an entry
// becomes EXISTS (a matching entry row) unless the query already joins that entry; localestring
// fields come from <table>_l (key column = the owner's key column) for the current language.
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObject.RefKey;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {
    private static final int CHUNK = 500;
    private static final Pattern ORDER_ITEM = Pattern.compile("(?i)^(.+?)(?:\\s+(asc|desc))?$");
    private static final Pattern AS_ITEM = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");

    private OrmEngine() {
    }

    // ------------------------------------------------------------------ metadata helpers

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    static String table(DynamicObjectType t) {
        if (t.getTableName() == null) {
            throw new IllegalStateException("Entity '" + t.getName() + "' has no table");
        }
        return t.getTableName();
    }

    /** Key type of a reference property: "long" or "string" (the referenced entity's pkType). */
    static String keyType(DynamicProperty p) {
        try {
            DynamicObjectType rt = p.getComplexType();
            return rt == null || rt.isLongPk() ? "long" : "string";
        } catch (RuntimeException e) {
            return "long";
        }
    }

    /** A reference key converted to the referenced entity's key type. */
    public static Object refKey(DynamicProperty p, Object v) {
        return normKey("long".equals(keyType(p)), v);
    }

    public static Object normKey(DynamicObjectType t, Object v) {
        return normKey(t.isLongPk(), v);
    }

    static Object normKey(boolean longKey, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof RefKey) {
            v = ((RefKey) v).key;
        }
        if (v == null) {
            return null;
        }
        if (longKey) {
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            String s = v.toString().trim();
            if (s.matches("-?\\d+")) {
                return Long.valueOf(s);
            }
            return s;
        }
        return v.toString().trim();
    }

    /** The keys in parts of at most CHUNK (for IN lists). */
    static List<List<Object>> chunks(List<Object> keys) {
        List<List<Object>> parts = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += CHUNK) {
            parts.add(keys.subList(i, Math.min(keys.size(), i + CHUNK)));
        }
        return parts;
    }

    /** n parameter marks: "?,?,?". */
    static String marks(int n) {
        return String.join(",", java.util.Collections.nCopies(n, "?"));
    }

    static void insert(String table, List<String> cols, List<Object> vals) {
        DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals.toArray());
    }

    /** vals: the new values of cols, then the parameters of the condition. */
    static void update(String table, List<String> cols, String where, List<Object> vals) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
        }
        DB.execute(DBRoute.base, sql.append(" WHERE ").append(where).toString(), vals.toArray());
    }

    static boolean emptyKey(Object k) {
        return k == null || (k instanceof Number && ((Number) k).longValue() == 0) || k.toString().trim().isEmpty();
    }

    // ------------------------------------------------------------------ SQL scope and paths

    static final class Scope {
        final DynamicObjectType type;
        final String alias;
        final int[] counter;
        final StringBuilder joins = new StringBuilder();
        final List<Object> joinParams = new ArrayList<>();
        final Map<String, String> joined = new HashMap<>();

        Scope(DynamicObjectType type, String alias, int[] counter) {
            this.type = type;
            this.alias = alias;
            this.counter = counter;
        }

        String newAlias() {
            return "t" + (++counter[0]);
        }
    }

    /** A resolved column: SQL expression and value type. */
    static final class Col {
        final String sql;
        final String type;

        Col(String sql, String type) {
            this.sql = sql;
            this.type = type;
        }
    }

    /** A path that reaches an entry not joined in the scope. */
    static final class EntryHit {
        final DynamicObjectType entryType;
        final DynamicObjectType parentType;
        final String parentAlias;
        final String rest;

        EntryHit(DynamicObjectType entryType, DynamicObjectType parentType, String parentAlias, String rest) {
            this.entryType = entryType;
            this.parentType = parentType;
            this.parentAlias = parentAlias;
            this.rest = rest;
        }
    }

    private static DynamicProperty implicitEntry(DynamicObjectType t, String seg) {
        for (DynamicProperty ep : t.getEntryProperties()) {
            DynamicObjectType et = ep.getEntryType();
            if (et.getProperty(seg) != null) {
                return ep;
            }
            if (et.getIdRef(seg) != null) {
                return ep;
            }
        }
        return null;
    }

    /** Walks a dotted path; returns a Col, or an EntryHit when an entry is met and may not be joined. */
    static Object walk(Scope s, String path, boolean joinEntries) {
        if (path.matches("-?\\d+")) {
            return new Col(path, "long");
        }
        DynamicObjectType t = s.type;
        String alias = s.alias;
        String prefix = "";
        String[] segs = path.trim().split("\\s*\\.\\s*");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            String restPath = String.join(".", Arrays.copyOfRange(segs, i + 1, segs.length));
            if (seg.equalsIgnoreCase(t.getPkName()) && t.getProperty(seg) == null) {
                if (!last) {
                    throw new IllegalArgumentException("Bad path '" + path + "' of " + s.type.getName());
                }
                return new Col(alias + "." + t.getPkColumn(), t.isLongPk() ? "long" : "string");
            }
            DynamicProperty p = t.getProperty(seg);
            if (p == null) {
                DynamicProperty bp = last ? t.getIdRef(seg) : null;
                if (bp != null) {
                    return new Col(alias + "." + bp.getColumn(), keyType(bp));
                }
                DynamicProperty ep = implicitEntry(t, seg);
                if (ep == null) {
                    throw new IllegalArgumentException("Unknown property '" + seg + "' in '" + path + "' of entity " + s.type.getName());
                }
                p = ep;
                restPath = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
            } else if (p.isEntry() && last) {
                restPath = p.getEntryType().getPkName();
            }
            if (p.isEntry()) {
                DynamicObjectType et = p.getEntryType();
                String key = (prefix + p.getName()).toLowerCase(Locale.ROOT);
                String ea = s.joined.get(key);
                if (ea == null && !joinEntries) {
                    return new EntryHit(et, t, alias, restPath);
                }
                if (ea == null) {
                    ea = s.newAlias();
                    s.joins.append(" LEFT JOIN ").append(table(et)).append(' ').append(ea).append(" ON ").append(ea).append('.')
                            .append(et.getParentColumn()).append(" = ").append(alias).append('.').append(t.getPkColumn());
                    s.joined.put(key, ea);
                }
                segs = restPath.split("\\s*\\.\\s*");
                i = -1;
                t = et;
                alias = ea;
                prefix = prefix + p.getName() + ".";
                continue;
            }
            if (p.isRef()) {
                if (last) {
                    return new Col(alias + "." + p.getColumn(), keyType(p));
                }
                DynamicObjectType rt = p.getComplexType();
                if (i + 1 == segs.length - 1 && segs[i + 1].equalsIgnoreCase(rt.getPkName()) && rt.getProperty(segs[i + 1]) == null) {
                    return new Col(alias + "." + p.getColumn(), keyType(p));
                }
                String key = (prefix + p.getName()).toLowerCase(Locale.ROOT);
                String ra = s.joined.get(key);
                if (ra == null) {
                    ra = s.newAlias();
                    s.joins.append(" LEFT JOIN ").append(table(rt)).append(' ').append(ra).append(" ON ").append(ra).append('.')
                            .append(rt.getPkColumn()).append(" = ").append(alias).append('.').append(p.getColumn());
                    s.joined.put(key, ra);
                }
                t = rt;
                alias = ra;
                prefix = prefix + p.getName() + ".";
                continue;
            }
            if (!last) {
                throw new IllegalArgumentException("Bad path '" + path + "' of entity " + s.type.getName());
            }
            if (p.isLocale()) {
                String key = (prefix + p.getName() + "#l").toLowerCase(Locale.ROOT);
                String la = s.joined.get(key);
                if (la == null) {
                    la = s.newAlias();
                    s.joins.append(" LEFT JOIN ").append(table(t)).append("_l ").append(la).append(" ON ").append(la).append('.')
                            .append(t.getPkColumn()).append(" = ").append(alias).append('.').append(t.getPkColumn())
                            .append(" AND ").append(la).append(".flocaleid = ?");
                    s.joinParams.add(LocaleString.currentLang());
                    s.joined.put(key, la);
                    // every localestring field of this table shares the join
                    for (DynamicProperty lp : t.getFields()) {
                        if (lp.isLocale()) {
                            s.joined.put((prefix + lp.getName() + "#l").toLowerCase(Locale.ROOT), la);
                        }
                    }
                }
                return new Col(la + "." + p.getColumn(), "string");
            }
            return new Col(alias + "." + p.getColumn(), p.getType());
        }
        throw new IllegalArgumentException("Bad path '" + path + "' of entity " + s.type.getName());
    }

    // ------------------------------------------------------------------ filters

    static String where(Scope s, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "" : " AND ").append(filter(s, f, params));
            }
        }
        return sb.length() == 0 ? "" : " WHERE " + sb;
    }

    public static String filter(Scope s, QFilter f, List<Object> params) {
        String sql = cond(s, f.getProperty(), f.getCP(), f.getValue(), params);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            String op = "or".equalsIgnoreCase(n.getOp()) ? " OR " : " AND ";
            sql = "(" + sql + op + filter(s, n.getFilter(), params) + ")";
        }
        return sql;
    }

    static String normCp(String cp) {
        return cp == null ? "=" : cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    static String cond(Scope s, String path, String cp, Object value, List<Object> params) {
        String c = normCp(cp);
        Object r = walk(s, path, false);
        if (r instanceof Col) {
            return compare((Col) r, c, value, params);
        }
        EntryHit h = (EntryHit) r;
        String ea = s.newAlias();
        Scope sub = new Scope(h.entryType, ea, s.counter);
        List<Object> subParams = new ArrayList<>();
        String inner = cond(sub, h.rest, cp, value, subParams);
        String link = ea + "." + h.entryType.getParentColumn() + " = " + h.parentAlias + "." + h.parentType.getPkColumn();
        String sql = "EXISTS (SELECT 1 FROM " + table(h.entryType) + " " + ea + sub.joins + " WHERE " + link + " AND " + inner + ")";
        params.addAll(sub.joinParams);
        params.addAll(subParams);
        if ("emptyornotexists".equals(c) || (value instanceof QEmptyValue && "=".equals(c))) {
            String xa = s.newAlias();
            sql = "(" + sql + " OR NOT EXISTS (SELECT 1 FROM " + table(h.entryType) + " " + xa + " WHERE " + xa + "."
                    + h.entryType.getParentColumn() + " = " + h.parentAlias + "." + h.parentType.getPkColumn() + "))";
        }
        return sql;
    }

    static String empty(Col col) {
        switch (col.type) {
            case "string":
            case "text":
            case "boolean":
                return "(" + col.sql + " IS NULL OR TRIM(" + col.sql + ") = '')";
            case "long":
            case "int":
            case "decimal":
                return "(" + col.sql + " IS NULL OR " + col.sql + " = 0)";
            default:
                return col.sql + " IS NULL";
        }
    }

    static String compare(Col col, String c, Object value, List<Object> params) {
        switch (c) {
            case "is null":
                return col.sql + " IS NULL";
            case "is not null":
                return col.sql + " IS NOT NULL";
            case "emptyornotexists":
                return empty(col);
            case "in":
            case "not in": {
                List<Object> vals = flatten(value);
                if (vals.isEmpty()) {
                    return "in".equals(c) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col.sql).append("in".equals(c) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(param(col, vals.get(i)));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
            case "ftlike":
            case "match": {
                String v = value == null ? "" : (value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
                if (!"like".equals(c) && !"not like".equals(c) && !v.contains("%")) {
                    v = "%" + v + "%";
                }
                params.add(v);
                return col.sql + ("not like".equals(c) ? " NOT LIKE ?" : " LIKE ?");
            }
            case "=":
            case "==":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=": {
                boolean neg = "!=".equals(c) || "<>".equals(c);
                if (value instanceof QEmptyValue) {
                    return neg ? "NOT " + empty(col) : empty(col);
                }
                if (value == null) {
                    return col.sql + (neg ? " IS NOT NULL" : " IS NULL");
                }
                if (value instanceof Collection || value.getClass().isArray()) {
                    List<Object> vals = flatten(value);
                    if (!vals.isEmpty() && ("=".equals(c) || neg)) {
                        return compare(col, neg ? "not in" : "in", vals, params);
                    }
                    value = vals.isEmpty() ? null : vals.get(0);
                }
                params.add(param(col, value));
                return col.sql + " " + ("==".equals(c) ? "=" : neg ? "<>" : c) + " ?";
            }
            default:
                throw new IllegalArgumentException("Unsupported filter operator '" + c + "'");
        }
    }

    /** The values of nested collections and arrays, without nulls. */
    public static List<Object> flatten(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                out.addAll(flatten(o));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.addAll(flatten(Array.get(value, i)));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    static Object param(Col col, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v == null) {
            return null;
        }
        switch (col.type) {
            case "boolean":
                if (v instanceof Boolean) {
                    return (Boolean) v ? "1" : "0";
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0 ? "1" : "0";
                }
                String b = v.toString().trim();
                return "true".equalsIgnoreCase(b) ? "1" : "false".equalsIgnoreCase(b) ? "0" : b;
            case "long":
            case "int":
                if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
                    return Long.valueOf(((String) v).trim());
                }
                return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
            case "decimal":
                return v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(((String) v).trim()) : v;
            case "date":
            case "datetime":
                return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
            case "string":
            case "text":
                return v instanceof String ? v : (v instanceof Date ? new Timestamp(((Date) v).getTime()) : v.toString());
            default:
                return v;
        }
    }

    /** " FROM <table> t0 <joins> WHERE .. ORDER BY .."; params gets the join parameters, then the filters'. */
    static String from(Scope s, QFilter[] filters, String orderBy, boolean joinEntries, List<Object> params) {
        List<Object> wp = new ArrayList<>();
        String where = where(s, filters, wp);
        String order = orderBy(s, orderBy, joinEntries);
        params.addAll(s.joinParams);
        params.addAll(wp);
        return " FROM " + table(s.type) + " t0" + s.joins + where + order;
    }

    static String orderBy(Scope s, String orderBy, boolean joinEntries) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ORDER_ITEM.matcher(item);
            if (!m.matches()) {
                continue;
            }
            Object r = walk(s, m.group(1).trim(), joinEntries);
            if (!(r instanceof Col)) {
                continue;
            }
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(((Col) r).sql);
            if (m.group(2) != null) {
                sb.append(' ').append(m.group(2).toUpperCase(Locale.ROOT));
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ reading values

    static Object read(ResultSet rs, int i, String type) throws Exception {
        switch (type) {
            case "int": {
                Object o = rs.getObject(i);
                return o == null ? 0 : o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString().trim());
            }
            case "long": {
                Object o = rs.getObject(i);
                return o == null ? 0L : normKey(true, o);
            }
            case "decimal": {
                BigDecimal d = rs.getBigDecimal(i);
                return d == null ? BigDecimal.ZERO : d;
            }
            case "boolean": {
                String s = rs.getString(i);
                return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
            }
            case "date":
            case "datetime": {
                Timestamp ts = rs.getTimestamp(i);
                return ts == null ? null : new Date(ts.getTime());
            }
            default:
                return rs.getString(i);
        }
    }

    static Object readRef(ResultSet rs, int i, DynamicProperty p) throws Exception {
        Object k = read(rs, i, keyType(p));
        if (k instanceof String) {
            k = ((String) k).trim();
        }
        return emptyKey(k) ? null : new RefKey(k);
    }

    static Object readKey(ResultSet rs, int i, DynamicObjectType t) throws Exception {
        Object k = read(rs, i, t.isLongPk() ? "long" : "string");
        return k instanceof String ? ((String) k).trim() : k;
    }

    /** A stored object: its key from column 1, the fields from column {@code first} on. */
    static DynamicObject readObject(ResultSet rs, DynamicObjectType t, List<DynamicProperty> cols, int first) throws Exception {
        DynamicObject o = new DynamicObject(t);
        o.putRaw(t.getPkName(), readKey(rs, 1, t));
        for (int i = 0; i < cols.size(); i++) {
            DynamicProperty f = cols.get(i);
            o.putRaw(f.getName(), f.isRef() ? readRef(rs, first + i, f) : read(rs, first + i, f.getType()));
        }
        o.setFromDatabase(true);
        return o;
    }

    // ------------------------------------------------------------------ load plans

    static final class Plan {
        final DynamicObjectType type;
        final LinkedHashSet<DynamicProperty> fields = new LinkedHashSet<>();
        final LinkedHashMap<DynamicProperty, Plan> refs = new LinkedHashMap<>();
        final LinkedHashMap<DynamicProperty, Plan> entries = new LinkedHashMap<>();

        Plan(DynamicObjectType type) {
            this.type = type;
        }

        static Plan parse(DynamicObjectType t, String select) {
            Plan p = new Plan(t);
            if (select == null || select.trim().isEmpty()) {
                p.addAll();
                return p;
            }
            for (String item : select.split(",")) {
                if (!item.trim().isEmpty()) {
                    p.addPath(item.trim());
                }
            }
            return p;
        }

        void addAll() {
            for (DynamicProperty f : type.getFields()) {
                fields.add(f);
                if (f.isRef()) {
                    Plan rp = refDefault(f);
                    if (rp != null) {
                        refs.putIfAbsent(f, rp);
                    }
                }
            }
            for (DynamicProperty ep : type.getEntryProperties()) {
                entries.computeIfAbsent(ep, k -> new Plan(k.getEntryType())).addAll();
            }
        }

        static Plan refDefault(DynamicProperty refProp) {
            DynamicObjectType rt;
            try {
                rt = refProp.getComplexType();
            } catch (RuntimeException e) {
                return null;
            }
            if (rt == null || rt.getTableName() == null) {
                return null;
            }
            Plan p = new Plan(rt);
            p.fields.addAll(rt.getFields());
            return p;
        }

        void addPath(String path) {
            String[] two = path.split("\\s*\\.\\s*", 2);
            String seg = two[0];
            String rest = two.length > 1 ? two[1] : null;
            if ("*".equals(seg)) {
                addAll();
                return;
            }
            if (seg.equalsIgnoreCase(type.getPkName()) && type.getProperty(seg) == null) {
                return;
            }
            DynamicProperty p = type.getProperty(seg);
            if (p == null) {
                DynamicProperty bp = type.getIdRef(seg);
                if (bp != null) {
                    fields.add(bp);
                    return;
                }
                DynamicProperty ep = implicitEntry(type, seg);
                if (ep != null) {
                    entries.computeIfAbsent(ep, k -> new Plan(k.getEntryType())).addPath(path);
                }
                return;
            }
            if (p.isEntry()) {
                Plan ep = entries.computeIfAbsent(p, k -> new Plan(k.getEntryType()));
                if (rest == null) {
                    ep.addAll();
                } else {
                    ep.addPath(rest);
                }
                return;
            }
            fields.add(p);
            if (p.isRef()) {
                Plan rp = refs.get(p);
                if (rp == null) {
                    rp = refDefault(p);
                    if (rp != null) {
                        refs.put(p, rp);
                    }
                }
                if (rp != null && rest != null) {
                    rp.addPath(rest);
                }
            }
        }
    }

    // ------------------------------------------------------------------ load

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType t = type(entity);
        return loadWith(t, Plan.parse(t, select), filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(DynamicObjectType t, Object pk) {
        if (emptyKey(pk)) {
            return null;
        }
        List<DynamicObject> l = loadWith(t, Plan.parse(t, null),
                new QFilter[] {new QFilter(t.getPkName(), "=", normKey(t, pk))}, null);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Full objects (all fields and entries) by key, in the order of the keys; missing keys are left out. */
    public static Map<Object, DynamicObject> loadByKeys(DynamicObjectType t, Collection<?> keys) {
        return loadByKeys(t, Plan.parse(t, null), keys);
    }

    static Map<Object, DynamicObject> loadByKeys(DynamicObjectType t, Plan plan, Collection<?> keys) {
        List<Object> ks = new ArrayList<>(new LinkedHashSet<>(keys));
        Map<Object, DynamicObject> found = new HashMap<>();
        for (List<Object> part : chunks(ks)) {
            for (DynamicObject o : loadWith(t, plan, new QFilter[] {new QFilter(t.getPkName(), "in", new ArrayList<>(part))}, null)) {
                found.put(normKey(t, o.getPkValue()), o);
            }
        }
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object k : ks) {
            Object nk = normKey(t, k);
            if (found.containsKey(nk)) {
                out.put(nk, found.get(nk));
            }
        }
        return out;
    }

    static List<DynamicObject> loadWith(DynamicObjectType t, Plan plan, QFilter[] filters, String orderBy) {
        Scope s = new Scope(t, "t0", new int[] {0});
        List<Object> params = new ArrayList<>();
        String from = from(s, filters, orderBy, false, params);
        List<DynamicProperty> cols = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT t0.").append(t.getPkColumn());
        for (DynamicProperty f : plan.fields) {
            if (!f.isLocale() && stored(t, f)) {
                cols.add(f);
                sql.append(", t0.").append(f.getColumn());
            }
        }
        sql.append(from);
        List<DynamicObject> objs = DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> l = new ArrayList<>();
            while (rs.next()) {
                l.add(readObject(rs, t, cols, 2));
            }
            return l;
        });
        fill(t, plan, objs);
        return objs;
    }

    static void fill(DynamicObjectType t, Plan plan, List<DynamicObject> objs) {
        if (objs.isEmpty()) {
            return;
        }
        List<DynamicProperty> locales = new ArrayList<>();
        for (DynamicProperty f : plan.fields) {
            if (f.isLocale() && stored(t, f)) {
                locales.add(f);
            }
        }
        if (!locales.isEmpty()) {
            fillLocales(t, locales, objs);
        }
        for (Map.Entry<DynamicProperty, Plan> e : plan.refs.entrySet()) {
            fillRefs(objs, e.getKey(), e.getValue());
        }
        for (Map.Entry<DynamicProperty, Plan> e : plan.entries.entrySet()) {
            fillEntries(t, objs, e.getKey(), e.getValue());
        }
    }

    static void fillLocales(DynamicObjectType t, List<DynamicProperty> locales, List<DynamicObject> objs) {
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            byKey.put(normKey(t, o.getPkValue()), o);
            for (DynamicProperty f : locales) {
                o.putRaw(f.getName(), new LocaleString());
            }
        }
        List<Object> keys = new ArrayList<>(byKey.keySet());
        for (List<Object> part : chunks(keys)) {
            StringBuilder sql = new StringBuilder("SELECT ").append(t.getPkColumn()).append(", flocaleid");
            for (DynamicProperty f : locales) {
                sql.append(", ").append(f.getColumn());
            }
            sql.append(" FROM ").append(table(t)).append("_l WHERE ").append(t.getPkColumn()).append(" IN (")
                    .append(marks(part.size())).append(')');
            DB.query(DBRoute.base, sql.toString(), part.toArray(), rs -> {
                while (rs.next()) {
                    DynamicObject o = byKey.get(readKey(rs, 1, t));
                    String loc = rs.getString(2);
                    if (o == null || loc == null) {
                        continue;
                    }
                    for (int j = 0; j < locales.size(); j++) {
                        String v = rs.getString(j + 3);
                        if (v != null) {
                            ((LocaleString) o.getRaw(locales.get(j).getName())).put(loc.trim(), v);
                        }
                    }
                }
                return null;
            });
        }
    }

    static void fillRefs(List<DynamicObject> objs, DynamicProperty p, Plan refPlan) {
        Set<Object> keys = new LinkedHashSet<>();
        for (DynamicObject o : objs) {
            Object v = o.getRaw(p.getName());
            if (v instanceof RefKey) {
                keys.add(((RefKey) v).key);
            }
        }
        if (keys.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> found = loadByKeys(refPlan.type, refPlan, keys);
        for (DynamicObject o : objs) {
            Object v = o.getRaw(p.getName());
            if (v instanceof RefKey) {
                DynamicObject r = found.get(normKey(refPlan.type, ((RefKey) v).key));
                if (r != null) {
                    o.putRaw(p.getName(), r);
                } else {
                    ((RefKey) v).missing = true;
                }
            }
        }
    }

    static void fillEntries(DynamicObjectType t, List<DynamicObject> parents, DynamicProperty ep, Plan plan) {
        DynamicObjectType et = ep.getEntryType();
        Map<Object, DynamicObjectCollection> byParent = new LinkedHashMap<>();
        for (DynamicObject o : parents) {
            DynamicObjectCollection c = new DynamicObjectCollection(et, o);
            o.putRaw(ep.getName(), c);
            byParent.put(normKey(t, o.getPkValue()), c);
        }
        List<DynamicProperty> cols = new ArrayList<>();
        StringBuilder head = new StringBuilder("SELECT e.").append(et.getPkColumn()).append(", e.").append(et.getParentColumn());
        for (DynamicProperty f : plan.fields) {
            if (!f.isLocale() && stored(et, f)) {
                cols.add(f);
                head.append(", e.").append(f.getColumn());
            }
        }
        DynamicProperty seq = et.getProperty("seq");
        String order = " ORDER BY " + (seq != null && seq.isSimple() ? "e." + seq.getColumn() + ", " : "") + "e." + et.getPkColumn();
        List<DynamicObject> rows = new ArrayList<>();
        List<Object> keys = new ArrayList<>(byParent.keySet());
        for (List<Object> part : chunks(keys)) {
            String sql = head + " FROM " + table(et) + " e WHERE e." + et.getParentColumn() + " IN ("
                    + marks(part.size()) + ")" + order;
            DB.query(DBRoute.base, sql, part.toArray(), rs -> {
                while (rs.next()) {
                    DynamicObjectCollection c = byParent.get(readKey(rs, 2, t));
                    if (c == null) {
                        continue;
                    }
                    DynamicObject row = readObject(rs, et, cols, 3);
                    row.setParent((DynamicObject) c.getParent());
                    c.add(row);
                    rows.add(row);
                }
                return null;
            });
        }
        fill(et, plan, rows);
    }

    /** Lazily loads all rows of an entry of a stored object (used by DynamicObject.get). */
    public static DynamicObjectCollection loadEntryRows(DynamicObject parent, DynamicProperty ep) {
        Plan plan = new Plan(ep.getEntryType());
        plan.addAll();
        fillEntries(parent.getDataEntityType(), java.util.Collections.singletonList(parent), ep, plan);
        return (DynamicObjectCollection) parent.getRaw(ep.getName());
    }

    /** Loads the object a reference key points at (all its fields), or null. */
    public static DynamicObject loadReference(DynamicProperty p, Object key) {
        Plan plan = emptyKey(key) ? null : Plan.refDefault(p);
        return plan == null ? null : loadByKeys(plan.type, plan, java.util.Collections.singletonList(key)).get(normKey(plan.type, key));
    }

    // ------------------------------------------------------------------ plain queries

    static final class Built {
        String sql;
        Object[] params;
        DynamicObjectType rowType;
        List<String> types = new ArrayList<>();
    }

    static Built build(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType t = type(entity);
        Scope s = new Scope(t, "t0", new int[] {0});
        Built b = new Built();
        b.rowType = new DynamicObjectType(t.getName());
        StringBuilder cols = new StringBuilder();
        String sel = select == null || select.trim().isEmpty() ? t.getPkName() : select;
        List<String> items = new ArrayList<>();
        for (String item : sel.split(",")) {
            if (item.trim().equals("*")) {
                items.add(t.getPkName());
                for (DynamicProperty f : t.getFields()) {
                    items.add(f.getName());
                }
            } else if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        for (String item : items) {
            String expr = item;
            String alias = item;
            Matcher m = AS_ITEM.matcher(item);
            if (m.matches()) {
                expr = m.group(1).trim();
                alias = m.group(2).trim();
            }
            Col c = (Col) walk(s, expr, true);
            cols.append(cols.length() == 0 ? "" : ", ").append(c.sql).append(" AS \"").append(alias.replace("\"", "")).append('"');
            b.types.add(c.type);
            b.rowType.addProperty(new DynamicProperty(alias, c.type, null, null, null));
        }
        List<Object> params = new ArrayList<>();
        b.sql = "SELECT " + cols + from(s, filters, orderBy, true, params);
        b.params = params.toArray();
        return b;
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        Built b = build(entity, select, filters, null);
        return DB.query(DBRoute.base, b.sql, b.params, rs -> {
            DynamicObjectCollection c = new DynamicObjectCollection(b.rowType, null);
            List<DynamicProperty> props = b.rowType.getProperties();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(b.rowType);
                for (int i = 0; i < props.size(); i++) {
                    Object v = read(rs, i + 1, b.types.get(i));
                    row.putRaw(props.get(i).getName(), v instanceof String && !"text".equals(b.types.get(i)) ? ((String) v).trim() : v);
                }
                c.add(row);
            }
            return c;
        });
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        Built b = build(entity, select, filters, orderBy);
        return DB.queryDataSet(algoKey, DBRoute.base, b.sql, b.params);
    }

    /** Keys of the rows that pass the filters. */
    public static List<Object> queryKeys(DynamicObjectType t, QFilter[] filters, int top) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + (top > 0 ? "TOP " + top + " " : "") + "t0." + t.getPkColumn()
                + from(new Scope(t, "t0", new int[] {0}), filters, null, false, params);
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            List<Object> l = new ArrayList<>();
            while (rs.next()) {
                l.add(readKey(rs, 1, t));
            }
            return l;
        });
    }

    // ------------------------------------------------------------------ save

    public static Object[] save(Object[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        try (TXHandle tx = TX.required("ormSave")) {
            try {
                for (Object o : objs) {
                    if (o instanceof DynamicObject) {
                        saveOne((DynamicObject) o);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) o;
                new DataEntityCacheManager(d.getDataEntityType()).removeByPrimaryKey(d.getPkValue());
            }
        }
        return objs;
    }

    static Object dbValue(DynamicProperty p, Object v) {
        if (p.isRef()) {
            boolean longKey = "long".equals(keyType(p));
            Object k = normKey(longKey, v);
            return k != null ? k : longKey ? (Object) 0L : " ";
        }
        Object c = DynamicObject.convert(p, v);
        if (c == null) {
            return null;
        }
        return param(new Col("", p.getType()), c);
    }

    static boolean exists(DynamicObjectType t, Object key) {
        return DB.query(DBRoute.base, "SELECT 1 FROM " + table(t) + " WHERE " + t.getPkColumn() + " = ?", new Object[] {key}, ResultSet::next);
    }

    static Object newKey(DynamicObjectType t) {
        long id = DB.genGlobalLongId();
        return t.isLongPk() ? (Object) id : String.valueOf(id);
    }

    static void saveOne(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        if (t == null) {
            throw new IllegalArgumentException("Object without type cannot be saved");
        }
        table(t);
        Object key = normKey(t, o.getPkValue());
        boolean update = !emptyKey(key) && exists(t, key);
        if (emptyKey(key)) {
            key = newKey(t);
        }
        o.putRaw(t.getPkName(), key);
        writeRow(t, o, key, null, null, update);
        for (DynamicProperty ep : t.getEntryProperties()) {
            if (o.getRaw(ep.getName()) instanceof DynamicObjectCollection) {
                saveEntries(ep, (DynamicObjectCollection) o.getRaw(ep.getName()), key, update);
            }
        }
        o.setFromDatabase(true);
    }

    static void writeRow(DynamicObjectType t, DynamicObject o, Object key, String parentCol, Object parentKey, boolean update) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        List<DynamicProperty> locales = new ArrayList<>();
        for (DynamicProperty f : t.getFields()) {
            if (!o.isHeld(f.getName()) || !stored(t, f)) {
                continue;
            }
            if (f.isLocale()) {
                locales.add(f);
                continue;
            }
            Object v = dbValue(f, o.getRaw(f.getName()));
            if (!update && v == null) {
                continue;
            }
            cols.add(f.getColumn());
            vals.add(v);
        }
        if (parentCol != null) {
            cols.add(parentCol);
            vals.add(parentKey);
        }
        if (update) {
            if (!cols.isEmpty()) {
                vals.add(key);
                update(table(t), cols, t.getPkColumn() + " = ?", vals);
            }
        } else {
            cols.add(0, t.getPkColumn());
            vals.add(0, key);
            insert(table(t), cols, vals);
        }
        if (!locales.isEmpty()) {
            writeLocales(t, o, key, locales);
        }
    }

    static void writeLocales(DynamicObjectType t, DynamicObject o, Object key, List<DynamicProperty> locales) {
        String lt = table(t) + "_l";
        Set<String> langs = new LinkedHashSet<>();
        List<String> lcols = new ArrayList<>();
        for (DynamicProperty f : locales) {
            lcols.add(f.getColumn());
            Object v = o.getRaw(f.getName());
            if (v instanceof ILocaleString) {
                langs.addAll(((ILocaleString) v).keySet());
            } else if (v != null) {
                langs.add(LocaleString.currentLang());
            }
        }
        Set<String> present = DB.query(DBRoute.base, "SELECT flocaleid FROM " + lt + " WHERE " + t.getPkColumn() + " = ?", new Object[] {key}, rs -> {
            Set<String> s = new HashSet<>();
            while (rs.next()) {
                s.add(rs.getString(1) == null ? "" : rs.getString(1).trim());
            }
            return s;
        });
        for (String lg : langs) {
            List<Object> vals = new ArrayList<>();
            for (DynamicProperty f : locales) {
                Object v = o.getRaw(f.getName());
                vals.add(v instanceof ILocaleString ? ((ILocaleString) v).get(lg) : v == null ? null : v.toString());
            }
            if (present.contains(lg)) {
                vals.add(key);
                vals.add(lg);
                update(lt, lcols, t.getPkColumn() + " = ? AND flocaleid = ?", vals);
            } else {
                List<String> cols = new ArrayList<>();
                List<Object> all = new ArrayList<>();
                if (localeHasPkid(lt)) {
                    cols.add("fpkid");
                    all.add(String.valueOf(DB.genGlobalLongId()));
                }
                cols.add(t.getPkColumn());
                all.add(key);
                cols.add("flocaleid");
                all.add(lg);
                cols.addAll(lcols);
                all.addAll(vals);
                insert(lt, cols, all);
            }
        }
    }

    private static final Map<String, Set<String>> COLUMNS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Lower-case column names of a table (read once per database URL). */
    static Set<String> columns(String table) {
        String k = System.getProperty("kd.db.url", "") + "|" + table.toLowerCase(Locale.ROOT);
        Set<String> cols = COLUMNS.get(k);
        if (cols == null) {
            try {
                cols = DB.query(DBRoute.base, "SELECT * FROM " + table + " WHERE 1 = 0", rs -> {
                    Set<String> c = new HashSet<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        c.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
                    }
                    return c;
                });
            } catch (RuntimeException e) {
                return new HashSet<>(); // no such table (yet): nothing stored there
            }
            COLUMNS.put(k, cols);
        }
        return cols;
    }

    /** Whether the field is stored (its column exists in the owner's table, or in <table>_l). */
    static boolean stored(DynamicObjectType t, DynamicProperty f) {
        if (f.getColumn() == null) {
            return false;
        }
        return columns(f.isLocale() ? table(t) + "_l" : table(t)).contains(f.getColumn().toLowerCase(Locale.ROOT));
    }

    static boolean localeHasPkid(String lt) {
        return columns(lt).contains("fpkid");
    }

    static void saveEntries(DynamicProperty ep, DynamicObjectCollection rows, Object parentKey, boolean parentExisted) {
        DynamicObjectType et = ep.getEntryType();
        Set<Object> existing = new HashSet<>();
        if (parentExisted) {
            existing.addAll(DB.query(DBRoute.base, "SELECT " + et.getPkColumn() + " FROM " + table(et) + " WHERE " + et.getParentColumn() + " = ?",
                    new Object[] {parentKey}, rs -> {
                        List<Object> l = new ArrayList<>();
                        while (rs.next()) {
                            l.add(readKey(rs, 1, et));
                        }
                        return l;
                    }));
        }
        Set<Object> kept = new HashSet<>();
        DynamicProperty seq = et.getProperty("seq");
        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            if (seq != null && seq.isSimple() && !row.isHeld(seq.getName())) {
                row.set(seq.getName(), index);
            }
            Object k = normKey(et, row.getPkValue());
            boolean upd = !emptyKey(k) && existing.contains(k);
            if (emptyKey(k)) {
                k = newKey(et);
            }
            row.putRaw(et.getPkName(), k);
            writeRow(et, row, k, et.getParentColumn(), parentKey, upd);
            row.setFromDatabase(true);
            kept.add(k);
        }
        List<Object> gone = new ArrayList<>();
        for (Object k : existing) {
            if (!kept.contains(k)) {
                gone.add(k);
            }
        }
        deleteKeys(et, gone);
    }

    static void deleteKeys(DynamicObjectType t, List<Object> keys) {
        for (List<Object> part : chunks(keys)) {
            String in = " IN (" + marks(part.size()) + ")";
            if (t.hasLocaleFields()) {
                DB.execute(DBRoute.base, "DELETE FROM " + table(t) + "_l WHERE " + t.getPkColumn() + in, part.toArray());
            }
            DB.execute(DBRoute.base, "DELETE FROM " + table(t) + " WHERE " + t.getPkColumn() + in, part.toArray());
        }
    }

    // ------------------------------------------------------------------ delete

    public static int delete(DynamicObjectType t, QFilter[] filters) {
        List<Object> keys = queryKeys(t, filters, 0);
        if (keys.isEmpty()) {
            return 0;
        }
        try (TXHandle tx = TX.required("ormDelete")) {
            try {
                for (DynamicProperty ep : t.getEntryProperties()) {
                    DynamicObjectType et = ep.getEntryType();
                    for (List<Object> part : chunks(keys)) {
                        String in = " IN (" + marks(part.size()) + ")";
                        if (et.hasLocaleFields()) {
                            DB.execute(DBRoute.base, "DELETE FROM " + table(et) + "_l WHERE " + et.getPkColumn() + " IN (SELECT "
                                    + et.getPkColumn() + " FROM " + table(et) + " WHERE " + et.getParentColumn() + in + ")", part.toArray());
                        }
                        DB.execute(DBRoute.base, "DELETE FROM " + table(et) + " WHERE " + et.getParentColumn() + in, part.toArray());
                    }
                }
                deleteKeys(t, keys);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        new DataEntityCacheManager(t).removeByPrimaryKey(keys.toArray());
        return keys.size();
    }
}
