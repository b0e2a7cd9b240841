// Stand-in for the host platform: an entity (or entry row) type built from the metadata files:
// table, key, fields (case-insensitive names), references and entry collections.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private String table;
    private String pkName = "id";
    private String pkColumn = "fid";
    private String pkType = "long";
    private String parentColumn;
    private DynamicObjectType parent;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return table;
    }

    public void setTableName(String table) {
        this.table = table == null || table.isEmpty() ? null : table;
    }

    public String getPkName() {
        return pkName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPrimaryKey(String name, String column, String type) {
        if (name != null && !name.isEmpty()) {
            this.pkName = name;
        }
        if (column != null && !column.isEmpty()) {
            this.pkColumn = column;
        }
        if (type != null && !type.isEmpty()) {
            this.pkType = type.toLowerCase();
        }
    }

    public boolean isLongPk() {
        return !"string".equals(pkType);
    }

    /** For an entry row type: the column of the parent's key in the entry table. */
    public String getParentColumn() {
        return parentColumn;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent, String parentColumn) {
        this.parent = parent;
        this.parentColumn = parentColumn;
    }

    public DynamicProperty addProperty(DynamicProperty p) {
        props.put(p.getName().toLowerCase(Locale.ROOT), p);
        return p;
    }

    /** Adds a plain property (no column given: "f" + name). */
    public DynamicProperty addProperty(String name, String type) {
        String t = type == null ? "string" : type.toLowerCase();
        return addProperty(new DynamicProperty(name, t, defaultColumn(name, t), null, null));
    }

    /** Column of a property when none is given: "f" + name, "f" + name + "id" for a reference. */
    public static String defaultColumn(String name, String type) {
        String col = "f" + name.toLowerCase(Locale.ROOT);
        return "ref".equals(type) ? col + "id" : col;
    }

    /** Field, reference or entry by name, without regard to case; null when unknown. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : props.get(name.toLowerCase(Locale.ROOT));
    }

    /** The reference that "<ref>_id" names, or null. */
    public DynamicProperty getIdRef(String name) {
        if (name == null || name.length() <= 3 || !name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            return null;
        }
        DynamicProperty p = getProperty(name.substring(0, name.length() - 3));
        return p != null && p.isRef() ? p : null;
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(new ArrayList<>(props.values()));
    }

    public List<DynamicProperty> getFields() {
        List<DynamicProperty> out = new ArrayList<>();
        for (DynamicProperty p : props.values()) {
            if (!p.isEntry()) {
                out.add(p);
            }
        }
        return out;
    }

    public List<DynamicProperty> getEntryProperties() {
        List<DynamicProperty> out = new ArrayList<>();
        for (DynamicProperty p : props.values()) {
            if (p.isEntry()) {
                out.add(p);
            }
        }
        return out;
    }

    public boolean hasLocaleFields() {
        for (DynamicProperty p : props.values()) {
            if (p.isLocale()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
