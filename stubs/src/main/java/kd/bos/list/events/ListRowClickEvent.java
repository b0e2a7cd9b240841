// Stand-in for the host platform: click on a list row.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.CancelEventArgs;

public class ListRowClickEvent extends CancelEventArgs {
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRow current) {
        super(source);
        this.currentListSelectedRow = current;
    }

    public ListSelectedRow getCurrentListSelectedRow() { return currentListSelectedRow; }
}
