// Stand-in for the host platform: a container; addControls adds client-described controls
// (maps made by ControlAp.createControl) as child controls of the form.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.host.HostView;

public class Container extends Control {
    private final List<String> childKeys = new ArrayList<>();

    public List<String> getChildKeys() { return childKeys; }

    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> items) {
        HostView host = host();
        int added = 0;
        for (Map<String, Object> item : items) {
            if (item == null || item.get("key") == null) {
                continue;
            }
            String key = String.valueOf(item.get("key"));
            Control control;
            if ("label".equals(item.get("type"))) {
                Label label = new Label();
                label.initText(item.get("name") == null ? null : String.valueOf(item.get("name")));
                control = label;
            } else {
                Container c = new Container();
                Object children = item.get("items");
                control = c;
                if (children instanceof List) {
                    c.setKey(key);
                    c.setView(getView());
                    c.addControlsQuiet((List<Map<String, Object>>) children);
                }
            }
            control.setKey(key);
            control.setView(getView());
            if (host != null) {
                host.addControl(control);
            }
            childKeys.add(key);
            added++;
        }
        emit("controls: " + getKey() + " +" + added + " " + describe(items));
    }

    private void addControlsQuiet(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            if (item == null || item.get("key") == null) continue;
            Label label = new Label();
            label.setKey(String.valueOf(item.get("key")));
            label.setView(getView());
            label.initText(item.get("name") == null ? null : String.valueOf(item.get("name")));
            if (host() != null) host().addControl(label);
            childKeys.add(label.getKey());
        }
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
