// Stand-in for the host platform: a selected list row (its primary key).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private int rowKey = -1;

    public ListSelectedRow(Object primaryKeyValue) { this.primaryKeyValue = primaryKeyValue; }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }

    @Override
    public String toString() { return String.valueOf(primaryKeyValue); }
}
