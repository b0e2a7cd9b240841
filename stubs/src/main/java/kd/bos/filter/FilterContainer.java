// Stand-in for the host platform: search/filter panel over a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Container {
    private String billFormId;
    private String entityId;
    private String listKey;
    private List<String> searchFields = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    /** Key of the list this panel filters (metadata "list"; default: the form's main list). */
    public String getListKey() { return listKey; }
    public void setListKey(String listKey) { this.listKey = listKey; }
    public List<String> getSearchFields() { return searchFields; }
    public void setSearchFields(List<String> searchFields) { this.searchFields = searchFields; }
    public void addSearchClickListener(SearchClickListener listener) { searchClickListeners.add(listener); }
    public List<SearchClickListener> getSearchClickListeners() { return searchClickListeners; }
}
