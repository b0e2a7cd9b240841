// Stand-in for the host platform: margin part of a control style.
package kd.bos.metadata.form;

public class Margin {
    public void setBottom(String bottom) {}
}
