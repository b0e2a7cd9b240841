// Stand-in for the host platform: base data model with bulk entry creation.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    private int initDepth;

    @Override public void beginInit() { initDepth++; }
    @Override public void endInit() { if (initDepth > 0) initDepth--; }
    public boolean isInit() { return initDepth > 0; }

    /** Appends one entry row per row of the setter; returns the new row indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            int row = createNewEntryRow(entryKey);
            rows[i] = row;
            for (int f = 0; f < setter.getFields().length; f++) {
                setValue(setter.getFields()[f], setter.getValue(i, f), row);
            }
        }
        return rows;
    }
}
