// Stand-in for the host platform: a label with a text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        emit("label: " + getKey() + " = " + text);
    }

    /** Sets the text without printing (metadata defaults). */
    public void initText(String text) { this.text = text; }
}
