// Stand-in for the host platform: search/filter panel over a list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Container {
    private String listKey;
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();

    public void setBillFormId(String billFormId) {}
    public void setEntityId(String entityId) {}
    /** Key of the list this panel filters (metadata "list"; default: the form's main list). */
    public String getListKey() { return listKey; }
    public void setListKey(String listKey) { this.listKey = listKey; }
    public void setSearchFields(List<String> searchFields) {}
    public void addSearchClickListener(SearchClickListener listener) { searchClickListeners.add(listener); }
    public List<SearchClickListener> getSearchClickListeners() { return searchClickListeners; }
}
