// Stand-in for the host platform: base class of list plug-ins; list events concern the form's main list.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public abstract class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {}
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {}
    public void setFilter(SetFilterEvent e) {}
    public void packageData(PackageDataEvent e) {}
    public void billListHyperLinkClick(HyperLinkClickArgs args) {}
    @Override public void listRowClick(ListRowClickEvent evt) {}
    @Override public void listRowDoubleClick(ListRowClickEvent evt) {}

    /** Selected rows of the form's main list. */
    public ListSelectedRowCollection getSelectedRows() {
        // In this stub the rows come only from a HostView's main list, and any other view gives an
        // empty collection rather than the list's selection.
        BillList list = getView() instanceof HostView ? ((HostView) getView()).getMainList() : null;
        return list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
    }
}
