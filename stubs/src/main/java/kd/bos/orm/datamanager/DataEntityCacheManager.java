// Stand-in for the host platform: the per-entity object cache behind
// BusinessDataServiceHelper.loadFromCache (per database URL and account); objects stay until removed.
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmEngine;

public class DataEntityCacheManager {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private final List<DynamicObjectType> types = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public DataEntityCacheManager(DynamicObjectType dt) {
        DynamicObjectType t = dt;
        while (t != null && t.getParent() != null) {
            t = t.getParent();
        }
        if (t != null) {
            types.add(t);
            names.add(t.getName());
        }
    }

    /** By entity name or by table name (every entity read so far that uses the table). */
    public DataEntityCacheManager(String entityOrTable) {
        if (entityOrTable == null) {
            return;
        }
        for (MainEntityType t : EntityMetadataCache.loadedTypes()) {
            if (t.getName().equalsIgnoreCase(entityOrTable) || entityOrTable.equalsIgnoreCase(t.getTableName())) {
                types.add(t);
                names.add(t.getName());
            }
        }
        if (names.isEmpty()) {
            names.add(entityOrTable);
        }
    }

    static String scope(String entity) {
        String account;
        try {
            account = String.valueOf(RequestContext.get().getAccountId());
        } catch (RuntimeException e) {
            account = System.getProperty("kd.account.id", "acc1");
        }
        return System.getProperty("kd.db.url", "") + "|" + account + "|" + entity.toLowerCase(Locale.ROOT);
    }

    /** The live cache map (key -> object) of an entity. */
    public static Map<Object, DynamicObject> store(String entity) {
        return STORE.computeIfAbsent(scope(entity), k -> new ConcurrentHashMap<>());
    }

    public void removeByDt() {
        for (String n : names) {
            STORE.remove(scope(n));
        }
    }

    public void removeByPrimaryKey(Object... pks) {
        List<Object> keys = OrmEngine.flatten(pks);
        for (int i = 0; i < names.size(); i++) {
            Map<Object, DynamicObject> m = STORE.get(scope(names.get(i)));
            if (m == null) {
                continue;
            }
            DynamicObjectType t = i < types.size() ? types.get(i) : null;
            for (Object k : keys) {
                m.remove(t == null ? k : OrmEngine.normKey(t, k));
                m.remove(k);
            }
        }
    }
}
