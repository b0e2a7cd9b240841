// Stand-in for the host platform: designed control; createControl() gives its client description
// (a map with at least "type", "key", "name"; containers add "items").
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    private String key;
    private LocaleString name;
    private LocaleString width;
    private LocaleString height;

    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    public void setWidth(LocaleString width) { this.width = width; }
    public void setHeight(LocaleString height) { this.height = height; }
    public void setStyle(Style style) {}

    protected abstract String getType();

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType());
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        if (width != null) map.put("width", width.getLocaleValue());
        if (height != null) map.put("height", height.getLocaleValue());
        return map;
    }
}
