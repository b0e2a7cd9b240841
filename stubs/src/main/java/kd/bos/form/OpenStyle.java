// Stand-in for the host platform: open style of a form (its show type).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.Default;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
}
