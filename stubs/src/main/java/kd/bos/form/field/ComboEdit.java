// Stand-in for the host platform: edit control of a combo field; items can be set at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() { return comboItems; }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        emit("field: " + getKey() + " items = " + comboItems);
    }
}
