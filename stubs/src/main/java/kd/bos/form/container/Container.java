// Stand-in for the host platform: a container; addControls adds client-described controls
// (maps made by ControlAp.createControl) as child controls of the form.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.host.HostView;

public class Container extends Control {
    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> items) {
        int added = 0;
        for (Map<String, Object> item : items) {
            if (item == null || item.get("key") == null) {
                continue;
            }
            Control control;
            if ("label".equals(item.get("type"))) {
                control = label(item);
            } else {
                Container c = new Container();
                c.setView(getView());
                Object children = item.get("items");
                if (children instanceof List) {
                    // children of a nested container are added as labels, without printing
                    for (Map<String, Object> child : (List<Map<String, Object>>) children) {
                        if (child != null && child.get("key") != null) c.add(label(child));
                    }
                }
                control = c;
            }
            control.setKey(String.valueOf(item.get("key")));
            add(control);
            added++;
        }
        emit("controls: " + getKey() + " +" + added + " " + describe(items));
    }

    private static Label label(Map<String, Object> item) {
        Label label = new Label();
        label.setKey(String.valueOf(item.get("key")));
        label.initText(item.get("name") == null ? null : String.valueOf(item.get("name")));
        return label;
    }

    private void add(Control control) {
        control.setView(getView());
        HostView host = host();
        if (host != null) host.addControl(control);
    }

    @SuppressWarnings("unchecked")
    private static String describe(List<Map<String, Object>> items) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, Object> item : items) {
            if (item == null) continue;
            if (sb.length() > 1) sb.append(" | ");
            if (item.get("items") instanceof List) {
                sb.append(describe((List<Map<String, Object>>) item.get("items")));
            } else if (item.get("name") != null) {
                sb.append(String.valueOf(item.get("name")).replace("\r", "").replace("\n", " ").trim());
            } else {
                sb.append("-");
            }
        }
        return sb.append(']').toString();
    }
}
