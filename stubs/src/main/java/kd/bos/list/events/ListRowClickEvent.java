// Stand-in for the host platform: click on a list row.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.CancelEventArgs;

public class ListRowClickEvent extends CancelEventArgs {
    private final ListSelectedRow currentListSelectedRow;
    private final int row;

    public ListRowClickEvent(Object source, int row, ListSelectedRow current) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = current;
    }

    public int getRow() { return row; }
    public ListSelectedRow getCurrentListSelectedRow() { return currentListSelectedRow; }
}
