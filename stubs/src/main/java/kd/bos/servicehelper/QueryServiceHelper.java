// Stand-in for the host platform: plain queries; each row is a DynamicObject whose property names
// are the selected paths ("user.id", "group.name", or the alias after "as").
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entityName, selectFields, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !OrmEngine.queryKeys(EntityMetadataCache.getDataEntityType(entityName), filters, 1).isEmpty();
    }

    /** Columns are named by the selected paths. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }
}
