// Stand-in for the host platform: style of a designed control.
package kd.bos.metadata.form;

public class Style {
    public void setBorder(Border border) {}
    public void setMargin(Margin margin) {}
}
