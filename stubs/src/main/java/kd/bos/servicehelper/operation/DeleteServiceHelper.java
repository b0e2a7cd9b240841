// Stand-in for the host platform: deletes entity rows with their entry rows and <table>_l rows.
package kd.bos.servicehelper.operation;


import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the objects passing the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return OrmEngine.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
