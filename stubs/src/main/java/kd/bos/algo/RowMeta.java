// Stand-in for the host platform: the fields of DataSet rows (names matched without regard to case).
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    /** Index of the first field with the name (case ignored); throws when there is none. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("field " + name + " not in " + Arrays.toString(getFieldNames()));
        }
        return i;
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

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
