// Stand-in for the host platform: one property of an entity type (field, reference or entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.EntityMetadataCache;

public class DynamicProperty {
    private final String name;
    private final String type;
    private final String column;
    private final String refEntity;
    private final DynamicObjectType entryType;

    /** type: string, text, int, long, decimal, boolean, date, datetime, localestring, ref, entry. */
    public DynamicProperty(String name, String type, String column, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.type = type == null ? "string" : type.toLowerCase();
        this.column = column;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** Column in the owner's table (for localestring: the column in {@code <table>_l}). */
    public String getColumn() {
        return column;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    public boolean isLocale() {
        return "localestring".equals(type);
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    public boolean isSimple() {
        return !isRef() && !isLocale() && !isEntry();
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    /** The referenced entity's type (for a ref), the entry row type (for an entry), else null. */
    public DynamicObjectType getComplexType() {
        if (isEntry()) {
            return entryType;
        }
        return isRef() && refEntity != null ? EntityMetadataCache.getDataEntityType(refEntity) : null;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
