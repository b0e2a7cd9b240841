// Stand-in for the host platform: designed flex panel holding other designed controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    /**
     * In this stub these layout settings are ignored, so createControl never carries them, unlike
     * the platform's FlexPanelAp, which keeps them.
     */
    public void setDirection(String direction) {}
    public void setJustifyContent(String justifyContent) {}
    public void setWrap(boolean wrap) {}
    public List<ControlAp> getItems() { return items; }

    @Override
    protected String getType() { return "flexpanel"; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
        return map;
    }
}
