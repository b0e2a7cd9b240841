// Stand-in for the host platform: a page of a tab.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    private String text;

    public String getText() { return text; }
    public void initText(String text) { this.text = text; }

    public void setText(LocaleString text) {
        this.text = text == null ? null : text.getLocaleValue();
        emit("tab: " + getKey() + " caption = " + this.text);
    }
}
