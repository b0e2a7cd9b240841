// Stand-in for the host platform: listener of item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {}
    default void itemClick(ItemClickEvent evt) {}
}
