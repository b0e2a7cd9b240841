// Stand-in for the host platform: entity metadata, read from the resources
// license/entity/<name>.json, else platform/entity/<name>.json (format: see the shared contract).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = findDataEntityType(entityName);
        if (t == null) {
            throw new IllegalArgumentException("No entity metadata for '" + entityName
                    + "' (resource license/entity/" + entityName + ".json or platform/entity/" + entityName + ".json)");
        }
        return t;
    }

    /** The type, or null when no metadata file exists. */
    public static MainEntityType findDataEntityType(String entityName) {
        if (entityName == null || entityName.trim().isEmpty()) {
            return null;
        }
        String key = entityName.trim().toLowerCase(Locale.ROOT);
        MainEntityType t = TYPES.get(key);
        if (t == null) {
            String json = readType(entityName.trim());
            if (json == null && !key.equals(entityName.trim())) {
                json = readType(key);
            }
            if (json == null) {
                return null;
            }
            t = parse(entityName.trim(), JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField));
            MainEntityType prev = TYPES.putIfAbsent(key, t);
            t = prev == null ? t : prev;
        }
        return t;
    }

    /** Types read so far. */
    public static Collection<MainEntityType> loadedTypes() {
        return TYPES.values();
    }

    private static String readType(String name) {
        String json = read("license/entity/" + name + ".json");
        return json != null ? json : read("platform/entity/" + name + ".json");
    }

    private static String read(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    static MainEntityType parse(String name, JSONObject o) {
        MainEntityType t = new MainEntityType(name);
        t.setTableName(o.getString("table"));
        t.setPrimaryKey(o.getString("pk"), o.getString("pkColumn"), o.getString("pkType"));
        fill(t, o);
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject o) {
        JSONObject fields = o.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String fname = e.getKey();
                if (fname.equalsIgnoreCase(t.getPkName())) {
                    continue;
                }
                String type;
                String column = null;
                String entity = null;
                if (e.getValue() instanceof Map) {
                    JSONObject spec = new JSONObject((Map<String, Object>) e.getValue());
                    type = spec.getString("type");
                    column = spec.getString("column");
                    entity = spec.getString("entity");
                } else {
                    type = String.valueOf(e.getValue());
                }
                type = type == null ? "string" : type.toLowerCase(Locale.ROOT);
                if (column == null || column.isEmpty()) {
                    column = DynamicObjectType.defaultColumn(fname, type);
                }
                t.addProperty(new DynamicProperty(fname, type, column, entity, null));
            }
        }
        JSONObject entries = o.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject spec = new JSONObject((Map<String, Object>) e.getValue());
                DynamicObjectType et = new DynamicObjectType(e.getKey());
                et.setTableName(spec.getString("table"));
                String pkCol = spec.getString("pkColumn");
                et.setPrimaryKey("id", pkCol == null || pkCol.isEmpty() ? "fentryid" : pkCol, "long");
                String parentCol = spec.getString("parentColumn");
                et.setParent(t, parentCol == null || parentCol.isEmpty() ? "fid" : parentCol);
                fill(et, spec);
                t.addProperty(new DynamicProperty(e.getKey(), "entry", null, null, et));
            }
        }
    }
}
