// Stand-in for the host platform: builds a DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Adds a row; values in field order (missing trailing values are null). */
    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta, new ArrayList<>(rows));
    }
}
