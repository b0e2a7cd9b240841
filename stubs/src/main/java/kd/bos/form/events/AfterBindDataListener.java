// Stand-in for the host platform: listener of a control's after-bind event.
package kd.bos.form.events;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
