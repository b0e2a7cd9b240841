// Stand-in for the host platform: the fields of DataSet rows (names matched without regard to case).
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** Index of the first field with the name (case ignored); throws when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of the first field with the name (case ignored), or -1 (or an exception when failOnMissing). */
    public int getFieldIndex(String name, boolean failOnMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failOnMissing) {
            throw new IllegalArgumentException("field " + name + " not in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }
}
