// Stand-in for the host platform: the rows an entry control shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final String key;
    private final DynamicObject[] dataEntitys;

    public EntryData(String key, DynamicObject[] dataEntitys) {
        this.key = key;
        this.dataEntitys = dataEntitys;
    }

    public String getKey() { return key; }
    public DynamicObject[] getDataEntitys() { return dataEntitys; }
    public int getPageSize() { return dataEntitys.length; }
}
