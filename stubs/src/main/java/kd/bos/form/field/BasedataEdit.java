// Stand-in for the host platform: edit control of a base-data (reference) field, with F7 picker.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private String entityId;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { beforeF7SelectListeners.add(listener); }
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() { return beforeF7SelectListeners; }
}
