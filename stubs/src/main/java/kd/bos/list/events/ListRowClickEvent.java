// Stand-in for the host platform: click on a list row.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.CancelEventArgs;

public class ListRowClickEvent extends CancelEventArgs {
    private final ListSelectedRow currentListSelectedRow;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final int row;

    public ListRowClickEvent(Object source, int row, ListSelectedRow current, ListSelectedRowCollection selected) {
        super(source);
        this.row = row;
        this.currentListSelectedRow = current;
        this.listSelectedRowCollection = selected;
    }

    public int getRow() { return row; }
    public ListSelectedRow getCurrentListSelectedRow() { return currentListSelectedRow; }
    public ListSelectedRowCollection getListSelectedRowCollection() { return listSelectedRowCollection; }
}
