// Stand-in for the host platform: the data model of a form shown by the console host. Header values
// live in one DynamicObject (the entity's object for bill forms), entry rows in DynamicObjects of
// the entry's row type; every change is printed ("field: ...") and fires propertyChanged.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HostModel extends AbstractFormDataModel {
    private final HostView view;
    private final FormMeta meta;
    private final DynamicObject data;
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private final Map<String, List<DynamicObject>> entries = new LinkedHashMap<>();

    public HostModel(HostView view, FormMeta meta) {
        this.view = view;
        this.meta = meta;
        if (meta != null && meta.isBill() && meta.entity != null) {
            data = BusinessDataServiceHelper.newDynamicObject(meta.entity);
        } else {
            data = new DynamicObject(buildType(meta == null ? "form" : meta.formId, meta == null ? Map.of() : meta.fields));
        }
        if (meta != null) {
            for (FormMeta.FieldMeta f : meta.fields.values()) {
                if (f.defaultValue != null) data.set(f.key, f.defaultValue);
                else if ("boolean".equals(FormMeta.ormType(f.type)) && data.get(f.key) == null) data.set(f.key, Boolean.FALSE);
            }
            for (FormMeta.EntryMeta e : meta.entries.values()) {
                DynamicObjectType t = e.entity == null ? null : EntityMetadataCache.findDataEntityType(e.entity);
                entryTypes.put(e.key.toLowerCase(), t != null ? t : buildType(e.key, e.fields));
                entries.put(e.key.toLowerCase(), new ArrayList<>());
            }
        }
    }

    private static DynamicObjectType buildType(String name, Map<String, FormMeta.FieldMeta> fields) {
        DynamicObjectType t = new DynamicObjectType(name);
        for (FormMeta.FieldMeta f : fields.values()) {
            String ot = FormMeta.ormType(f.type);
            if ("ref".equals(ot)) {
                t.addProperty(new DynamicProperty(f.key, "ref", "f" + f.key.toLowerCase() + "id", f.entity, null));
            } else {
                t.addProperty(f.key, ot);
            }
        }
        return t;
    }

    private String entryOf(String field) { return meta == null ? null : meta.entryOf(field); }

    private List<DynamicObject> rows(String entryKey) {
        List<DynamicObject> rows = entries.get(entryKey.toLowerCase());
        if (rows == null) throw new IllegalArgumentException("form " + view.getFormId() + " has no entry '" + entryKey + "' in its metadata");
        return rows;
    }

    /** Basedata values given as keys are loaded as objects of the field's entity. */
    private Object normalize(String key, Object value) {
        FormMeta.FieldMeta f = meta == null ? null : meta.field(key);
        if (f == null || value == null) return value;
        if (f.isBasedata() && !(value instanceof DynamicObject) && f.entity != null) {
            if (String.valueOf(value).trim().isEmpty() || "0".equals(String.valueOf(value))) return null;
            return BusinessDataServiceHelper.loadSingle(EntityInfo.key(f.entity, value), f.entity);
        }
        return value;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        // For a field of an entry, this stub always reads row 0 (null when the entry has no rows),
        // unlike the platform's model, which reads the entry's current row.
        if (entry == null) return data.get(key);
        List<DynamicObject> rows = rows(entry);
        return rows.isEmpty() ? null : rows.get(0).get(key);
    }

    @Override
    public void setValue(String key, Object value) { setValue(key, value, 0); }

    /** Header fields ignore the row; entry fields set that row. */
    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject r = data;
        String name = key;
        if (entry == null) {
            row = -1;
        } else {
            List<DynamicObject> rows = rows(entry);
            if (row < 0 || row >= rows.size()) throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
            r = rows.get(row);
            name = entry + "[" + row + "]." + key;
        }
        Object old = r.getRaw(key);
        r.set(key, normalize(key, value));
        view.emit("field: " + name + " = " + HostView.render(r.get(key)));
        if (!isInit() && !Objects.equals(old, r.getRaw(key))) {
            view.firePropertyChanged(key);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        List<DynamicObject> rows = rows(entryKey);
        rows.add(new DynamicObject(entryTypes.get(entryKey.toLowerCase())));
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        List<DynamicObject> rows = rows(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            view.emit("field: " + entryKey + " rows cleared");
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return new DynamicObjectCollection(entryTypes.get(entryKey.toLowerCase()), data, rows(entryKey));
    }

    /** Rows of an entry as held by the model (live list). */
    public List<DynamicObject> entryRows(String entryKey) { return rows(entryKey); }

    public List<String> entryKeys() { return meta == null ? List.of() : new ArrayList<>(meta.entries.keySet()); }

    @Override
    public DynamicObject getDataEntity() { return data; }
}
