// Stand-in for the host platform: loads entity objects (selected properties, references as
// objects, entries as collections) and serves the per-entity object cache.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmEngine.load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmEngine.load(entityName, selectProperties, filters, orderBy);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return OrmEngine.load(entityName, selectProperties, filters, orderBy, top);
    }

    /** Full objects by key (all fields and entries); keys not found are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmEngine.loadByKeys(type, pks == null ? new ArrayList<>() : Arrays.asList(pks)).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmEngine.loadSingle(EntityMetadataCache.getDataEntityType(entityName), pk, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return OrmEngine.loadSingle(EntityMetadataCache.getDataEntityType(entityName), pk, selectProperties);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return OrmEngine.loadSingle(type, pk, null);
    }

    /** First object passing the filters (all fields), or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Objects (full, from the cache or loaded into it) of the keys that pass the filters, keyed by key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        return fromCache(t, OrmEngine.queryKeys(t, filters, null, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        return fromCache(t, OrmEngine.queryKeys(t, filters, orderBy, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return fromCache(EntityMetadataCache.getDataEntityType(entityName), pks == null ? new ArrayList<>() : Arrays.asList(pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return fromCache(type, pks == null ? new ArrayList<>() : Arrays.asList(pks));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        Map<Object, DynamicObject> m = loadFromCache(new Object[] {pk}, entityName);
        return m.isEmpty() ? null : m.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        Map<Object, DynamicObject> m = loadFromCache(new Object[] {pk}, type);
        return m.isEmpty() ? null : m.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> m = loadFromCache(entityName, null, filters);
        return m.isEmpty() ? null : m.values().iterator().next();
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    private static Map<Object, DynamicObject> fromCache(DynamicObjectType t, Collection<?> keys) {
        Map<Object, DynamicObject> store = DataEntityCacheManager.store(t.getName());
        List<Object> missing = new ArrayList<>();
        List<Object> norm = new ArrayList<>();
        for (Object k : keys) {
            Object nk = OrmEngine.normKey(t, k);
            if (nk == null) {
                continue;
            }
            norm.add(nk);
            if (!store.containsKey(nk)) {
                missing.add(nk);
            }
        }
        if (!missing.isEmpty()) {
            store.putAll(OrmEngine.loadByKeys(t, missing));
        }
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object k : norm) {
            DynamicObject o = store.get(k);
            if (o != null) {
                out.put(k, o);
            }
        }
        return out;
    }
}
