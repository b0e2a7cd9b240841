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

/**
 * Loading is passed to OrmEngine. The cache methods normalize each key and skip keys that
 * normalize to null. They fetch only the keys missing from the entity's shared store, in one
 * batch, and return the objects found in input key order, dropping keys still absent.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return OrmEngine.load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return OrmEngine.load(entityName, selectProperties, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmEngine.loadSingle(EntityMetadataCache.getDataEntityType(entityName), pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Objects (full, from the cache or loaded into it) of the keys that pass the filters, keyed by key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        return fromCache(t, OrmEngine.queryKeys(t, filters, 0));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return fromCache(EntityMetadataCache.getDataEntityType(entityName), pks == null ? new ArrayList<>() : Arrays.asList(pks));
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> m = loadFromCache(entityName, null, filters);
        return m.isEmpty() ? null : m.values().iterator().next();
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
