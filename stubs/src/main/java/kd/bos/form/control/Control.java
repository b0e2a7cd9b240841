// Stand-in for the host platform: a control of a form, found by key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.HostView;

public class Control {
    private String key;
    private IFormView view;
    private String type;
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    /** Type name from the form metadata (Label, Button, BillList ...). */
    public String getType() { return type == null ? getClass().getSimpleName() : type; }
    public void setType(String type) { this.type = type; }

    public void addItemClickListener(ItemClickListener listener) { itemClickListeners.add(listener); }
    public List<ItemClickListener> getItemClickListeners() { return itemClickListeners; }

    /** Prints one effect line through the console host that shows this control's form. */
    protected void emit(String line) {
        if (view instanceof HostView) {
            ((HostView) view).emit(line);
        }
    }

    protected HostView host() { return view instanceof HostView ? (HostView) view : null; }

    @Override
    public String toString() { return getType() + " " + key; }
}
