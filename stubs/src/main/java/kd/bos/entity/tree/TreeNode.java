// Stand-in for the host platform: node of a tree control.
package kd.bos.entity.tree;

public class TreeNode {
    private String id;
    private String text;
    private String color;

    /**
     * This stub drops parentid, which the platform's node keeps.
     */
    public TreeNode(String parentid, String id, String text) { this.id = id; this.text = text; }

    public String getId() { return id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
}
