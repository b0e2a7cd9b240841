// Stand-in for the host platform: an item of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private String id;
    private String value;
    private LocaleString caption;

    public ComboItem() {}
    public ComboItem(LocaleString caption, String value) { this.caption = caption; this.value = value; }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setValue(String value) { this.value = value; }
    public void setCaption(LocaleString caption) { this.caption = caption; }

    @Override
    public String toString() { return value + "=" + (caption == null ? "" : caption.getLocaleValue()); }
}
