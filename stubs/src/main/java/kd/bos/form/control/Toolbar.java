// Stand-in for the host platform: a toolbar; item key -> operation key (may be null).
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class Toolbar extends Control {
    private final Map<String, String> items = new LinkedHashMap<>();

    public Map<String, String> getItems() { return items; }
}
