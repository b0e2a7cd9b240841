// Stand-in for the host platform: border part of a control style.
package kd.bos.metadata.form;

public class Border {
    public void setBottom(String bottom) {}
}
