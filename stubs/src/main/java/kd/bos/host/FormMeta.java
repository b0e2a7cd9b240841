// Stand-in for the host platform: form metadata and its loader.
//
// One JSON file per form: resource license/form/<formId>.json (module forms; src/main/resources),
// else platform/form/<formId>.json (stubs/src/main/resources). Plainest form:
// {
//   "type": "form",                    // "form" (plain), "bill" (edits one object of "entity"), "list" (lists "entity")
//   "entity": "lic_stddevcfg",         // bill/list forms: the entity
//   "caption": "...",
//   "plugins": ["kd.bos.license.formplugin.LicenseValidateFormPlugin"],   // created in this order
//   "mainList": "billlistap",          // list forms: key of the main BillList (default: the first BillList)
//   "controls": {                      // key -> {"type": ..., options}; types and options:
//     "labelap":   {"type": "Label", "text": "initial text"},
//     "btnok":     {"type": "Button", "op": "save"},              // op: operation run after the click
//     "toolbarap": {"type": "Toolbar", "items": {"btn_validate": null, "bar_save": "save"}},  // item -> op (or null); or ["a","b"]
//     "tabap":     {"type": "Tab", "pages": ["genuine", "nongenuine"], "active": "genuine", "items": {"reassign": null}},
//     "genuine":   {"type": "TabPage", "text": "caption"},        // pages listed in a Tab are created as TabPage anyway
//     "billlistap":{"type": "BillList", "entity": "lic_x", "pageSize": 20, "orderBy": "number asc",
//                   "columns": ["number", {"key": "group.name", "caption": "Group"}]},  // column = row property path
//     "modulesentry": {"type": "EntryGrid"},                      // shows entries.modulesentry
//     "license":   {"type": "CardEntry"},                         // shows entries.license as cards
//     "filtercontainerap": {"type": "FilterContainer", "list": "billlistap"},
//     "splitcontainerap": {"type": "SplitContainer"},
//     "detail_panel": {"type": "FlexPanel"}                       // FlexPanel/Container/Vector...: plain containers
//   },
//   "fields": {                        // header fields of the model; each also gets its edit control (same key)
//     "textfield2": "text",            // text, boolean, int, long, decimal, date, datetime, localestring
//     "showassigndif": {"type": "boolean", "default": false},
//     "bizobject": {"type": "basedata", "entity": "bos_formmeta"},               // BasedataEdit; value = DynamicObject
//     "legalperson": {"type": "combo", "items": [{"value": "0", "caption": "All"}]}   // ComboEdit; value = String
//   },
//   "entries": {                       // model entries: key -> row fields (same forms as "fields"), optional row entity
//     "modulesentry": {"entity": "lic_x_row", "fields": {"module": {"type": "basedata", "entity": "lic_module"}}}
//   },
//   "operations": {                    // key -> type or {"type": ..., options}
//     "save": "save",                  // save the model's object (bill forms)
//     "enable": {"type": "enable", "field": "status", "value": "true"},   // set field=value on the selected main-list rows, save
//     "donothing": "donothing",        // nothing (plug-ins act in before/afterDoOperation)
//     "refresh": "refresh",            // bind the form's lists again
//     "close": "close"                 // close the form
//   }
// }
// "refresh" and "close" work without being listed; other operation keys must be listed.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class FormMeta {
    public static final class FieldMeta {
        public String key;
        public String type = "text";
        public String entity;
        public Object defaultValue;
        public JSONArray items;
        public boolean isBasedata() { return "basedata".equals(type) || "ref".equals(type); }
    }

    public static final class EntryMeta {
        public String key;
        public String entity;
        public final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    }

    public static final class OpMeta {
        public String type;
        public String field;
        public Object value;
    }

    public static final class ControlMeta {
        public String key;
        public String type;
        public JSONObject spec;
    }

    public String formId;
    public String type = "form";
    public String entity;
    public String caption;
    public String mainList;
    public final List<String> plugins = new ArrayList<>();
    public final Map<String, ControlMeta> controls = new LinkedHashMap<>();
    public final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    public final Map<String, EntryMeta> entries = new LinkedHashMap<>();
    public final Map<String, OpMeta> operations = new LinkedHashMap<>();

    public boolean isList() { return "list".equalsIgnoreCase(type); }
    public boolean isBill() { return "bill".equalsIgnoreCase(type); }

    /** Metadata of a form, or null when the form has none. */
    public static FormMeta load(String formId) {
        if (formId == null || formId.isEmpty()) return null;
        String json = read("license/form/" + formId + ".json");
        if (json == null) json = read("platform/form/" + formId + ".json");
        return json == null ? null : parse(formId, json);
    }

    private static String read(String resource) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = FormMeta.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    public static FormMeta parse(String formId, String json) {
        JSONObject o = JSON.parseObject(json, Feature.OrderedField);
        FormMeta m = new FormMeta();
        m.formId = formId;
        if (o.getString("type") != null) m.type = o.getString("type");
        m.entity = o.getString("entity");
        m.caption = o.getString("caption");
        m.mainList = o.getString("mainList");
        JSONArray plugins = o.getJSONArray("plugins");
        if (plugins != null) for (Object p : plugins) m.plugins.add(String.valueOf(p));
        JSONObject controls = o.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                Object v = controls.get(key);
                ControlMeta c = new ControlMeta();
                c.key = key;
                c.spec = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
                c.type = v instanceof String ? (String) v : c.spec.getString("type");
                if (c.type == null) c.type = "Control";
                m.controls.put(key, c);
            }
        }
        readFields(o.getJSONObject("fields"), m.fields);
        JSONObject entries = o.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                EntryMeta em = new EntryMeta();
                em.key = key;
                if (e != null) {
                    em.entity = e.getString("entity");
                    readFields(e.getJSONObject("fields"), em.fields);
                }
                m.entries.put(key, em);
            }
        }
        JSONObject ops = o.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Object v = ops.get(key);
                OpMeta op = new OpMeta();
                if (v instanceof JSONObject) {
                    JSONObject j = (JSONObject) v;
                    op.type = j.getString("type");
                    op.field = j.getString("field");
                    op.value = j.get("value");
                } else if (v != null) {
                    op.type = String.valueOf(v);
                }
                if (op.type == null) op.type = "donothing";
                m.operations.put(key, op);
            }
        }
        return m;
    }

    private static void readFields(JSONObject src, Map<String, FieldMeta> into) {
        if (src == null) return;
        for (String key : src.keySet()) {
            Object v = src.get(key);
            FieldMeta f = new FieldMeta();
            f.key = key;
            if (v instanceof JSONObject) {
                JSONObject j = (JSONObject) v;
                if (j.getString("type") != null) f.type = j.getString("type").toLowerCase();
                f.entity = j.getString("entity");
                f.defaultValue = j.get("default");
                f.items = j.getJSONArray("items");
            } else if (v != null) {
                f.type = String.valueOf(v).toLowerCase();
            }
            into.put(key, f);
        }
    }

    /** The entry holding a field, or null for header fields. */
    public String entryOf(String field) {
        for (EntryMeta e : entries.values()) {
            for (String f : e.fields.keySet()) {
                if (f.equalsIgnoreCase(field)) return e.key;
            }
        }
        return null;
    }

    public FieldMeta field(String key) {
        for (FieldMeta f : fields.values()) if (f.key.equalsIgnoreCase(key)) return f;
        for (EntryMeta e : entries.values()) for (FieldMeta f : e.fields.values()) if (f.key.equalsIgnoreCase(key)) return f;
        return null;
    }

    /** Property type of the ORM for a form field type. */
    public static String ormType(String fieldType) {
        switch (fieldType == null ? "text" : fieldType) {
            case "basedata": case "ref": return "ref";
            case "boolean": case "checkbox": return "boolean";
            case "int": case "integer": return "int";
            case "long": return "long";
            case "decimal": case "number": return "decimal";
            case "date": return "date";
            case "datetime": return "datetime";
            case "localestring": case "multilang": return "localestring";
            default: return "string";
        }
    }
}
