// Stand-in for the host platform: a left join of two DataSets being described (on, select, finish).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** Result fields by name, each taken from the left set when it has it, else from the right. */
    public JoinDataSet select(String[] fields) {
        this.select = fields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Field> fields = new ArrayList<>();
        List<int[]> src = new ArrayList<>(); // {side 0 = left / 1 = right, index}
        for (String f : select) {
            int i = lm.getFieldIndex(f, false);
            int side = 0;
            if (i < 0) {
                i = rm.getFieldIndex(f, true);
                side = 1;
            }
            fields.add(new Field(f, (side == 0 ? lm : rm).getDataType(i)));
            src.add(new int[] {side, i});
        }
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            lk[k] = lm.getFieldIndex(on.get(k)[0]);
            rk[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        Map<List<Object>, List<Row>> byKey = new HashMap<>();
        for (Row r : right) {
            List<Object> key = key(r, rk);
            if (key != null) {
                byKey.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row l : left) {
            List<Object> key = key(l, lk);
            List<Row> matches = key == null ? null : byKey.get(key);
            if (matches == null || matches.isEmpty()) {
                rows.add(pick(src, l, null));
            } else {
                for (Row r : matches) {
                    rows.add(pick(src, l, r));
                }
            }
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }

    private static Object[] pick(List<int[]> src, Row l, Row r) {
        Object[] v = new Object[src.size()];
        for (int i = 0; i < v.length; i++) {
            int[] s = src.get(i);
            Row from = s[0] == 0 ? l : r;
            v[i] = from == null ? null : from.get(s[1]);
        }
        return v;
    }

    /** Join key: numbers compared by value, other values by text; a null part never matches. */
    private static List<Object> key(Row r, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = r.get(i);
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                v = new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
            } else {
                v = v.toString();
            }
            key.add(v);
        }
        return key;
    }
}
