// Stand-in for the host platform: designed label.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private String fontWeight;
    private String foreColor;
    private int fontSize;

    public void setFontWeight(String fontWeight) { this.fontWeight = fontWeight; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }

    @Override
    protected String getType() { return "label"; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("foreColor", foreColor);
        map.put("fontSize", fontSize);
        map.put("fontWeight", fontWeight);
        return map;
    }
}
