// Stand-in for the host platform: a split container whose sides can be collapsed.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        emit("visibility: " + getKey() + " " + direction + " side " + (collapse ? "collapsed" : "expanded"));
    }
}
