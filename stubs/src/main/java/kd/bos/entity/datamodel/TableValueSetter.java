// Stand-in for the host platform: rows of values for bulk entry creation.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) { this.fields = fields; }

    public void addRow(Object... values) { rows.add(values); }
    public String[] getFields() { return fields; }
    public int getCount() { return rows.size(); }
    public Object getValue(int row, int field) { Object[] r = rows.get(row); return field < r.length ? r[field] : null; }
}
