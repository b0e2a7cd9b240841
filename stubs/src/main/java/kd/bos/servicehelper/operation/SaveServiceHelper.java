// Stand-in for the host platform: saves entity objects (insert new ones with new keys, update
// stored ones: main row, <table>_l rows, entry rows inserted/updated/deleted) in one transaction.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return OrmEngine.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        // This stub ignores the type argument; the platform saves the objects as that type.
        return OrmEngine.save(dataEntities);
    }
}
