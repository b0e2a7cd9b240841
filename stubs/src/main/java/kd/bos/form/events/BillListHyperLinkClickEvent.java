// Stand-in for the host platform: click on a hyperlink cell of a bill list; carries the row.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, ListSelectedRow currentRow) {
        super(source);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() { return currentRow; }
}
