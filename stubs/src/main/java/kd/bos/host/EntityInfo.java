// Stand-in for the host platform: what the form host needs to know of an entity (key name and
// type, fields), read from the ORM's entity metadata.
package kd.bos.host;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class EntityInfo {
    private final MainEntityType type;

    private EntityInfo(MainEntityType type) { this.type = type; }

    /** Null when the entity has no metadata. */
    public static EntityInfo of(String entity) {
        if (entity == null || entity.isEmpty()) return null;
        MainEntityType t = EntityMetadataCache.findDataEntityType(entity);
        return t == null ? null : new EntityInfo(t);
    }

    public String getPk() { return type.getPkName() == null ? "id" : type.getPkName(); }
    public boolean hasField(String name) { return type.getProperty(name) != null; }

    /** A key typed as the entity's key (Long for long keys). */
    public Object toKey(Object text) {
        if (text == null) return null;
        if (type.isLongPk()) {
            if (text instanceof Long) return text;
            String s = String.valueOf(text).trim();
            try { return Long.valueOf(s); } catch (NumberFormatException e) { return s; }
        }
        return String.valueOf(text);
    }

    /** Key typed for an entity, or as Long when it looks numeric and the entity is unknown. */
    public static Object key(String entity, Object text) {
        EntityInfo info = of(entity);
        if (info != null) return info.toKey(text);
        if (text instanceof String && ((String) text).trim().matches("-?\\d{1,18}")) return Long.valueOf(((String) text).trim());
        return text;
    }
}
