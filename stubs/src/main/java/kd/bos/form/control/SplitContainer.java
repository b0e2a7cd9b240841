// Stand-in for the host platform: a split container whose sides can be collapsed.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> collapsed = new EnumMap<>(SplitDirection.class);

    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        collapsed.put(direction, collapse);
        emit("visibility: " + getKey() + " " + direction + " side " + (collapse ? "collapsed" : "expanded"));
    }

    public boolean isCollapsed(SplitDirection direction) { return Boolean.TRUE.equals(collapsed.get(direction)); }
}
