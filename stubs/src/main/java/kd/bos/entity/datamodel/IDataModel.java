// Stand-in for the host platform: data model of a form (header fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int row);
    int createNewEntryRow(String entryKey);
    void deleteEntryData(String entryKey);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getDataEntity();
    void beginInit();
    void endInit();
}
