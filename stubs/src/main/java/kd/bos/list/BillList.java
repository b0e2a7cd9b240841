// Stand-in for the host platform: a list control over an entity; refresh() binds it again
// (provider, columns, filters, getData, packageData, after-bind listeners; see kd.bos.host.HostView).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private String orderBy;
    private int pageSize = 20;
    private int pageIndex = 1;
    private boolean clearSelectionOnRefresh;
    private final List<ListColumn> metaColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<QFilter> panelFilters = new ArrayList<>();
    private QFilter searchFilter;
    // result of the last binding
    private List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private int dataCount;

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public int getPageIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = Math.max(1, pageIndex); }
    public List<ListColumn> getMetaColumns() { return metaColumns; }

    public void addCreateListColumnsListener(CreateListColumnsListener l) { createListColumnsListeners.add(l); }
    public List<CreateListColumnsListener> getCreateListColumnsListeners() { return createListColumnsListeners; }
    public void addCreateListDataProviderListener(CreateListDataProviderListener l) { createListDataProviderListeners.add(l); }
    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() { return createListDataProviderListeners; }
    public void addListRowClickListener(ListRowClickListener l) { listRowClickListeners.add(l); }
    public List<ListRowClickListener> getListRowClickListeners() { return listRowClickListeners; }
    public void addAfterBindDataListener(AfterBindDataListener l) { afterBindDataListeners.add(l); }
    public List<AfterBindDataListener> getAfterBindDataListeners() { return afterBindDataListeners; }

    public ListSelectedRowCollection getSelectedRows() { return new ListSelectedRowCollection(selectedRows); }
    public void setSelectedRows(List<ListSelectedRow> rows) { selectedRows.clear(); if (rows != null) selectedRows.addAll(rows); }
    public void clearSelection() { selectedRows.clear(); }
    public void setClearSelection(boolean clear) { clearSelectionOnRefresh = clear; }

    /**
     * This stub only passes the styles to emit as a line of text and keeps none of them on the
     * list, unlike the platform's BillList, which applies them to the cells it shows.
     */
    public void setCellStyle(List<CellStyle> styles) {
        emit("list style: " + getKey() + " " + (styles == null ? new ArrayList<>() : styles));
    }

    public ListFilterParameter getFilterParameter() { return filterParameter; }
    public void setFilterParameter(ListFilterParameter p) { filterParameter = p == null ? new ListFilterParameter() : p; }
    /** Filters set from the filter panel (host command "filter"). */
    public List<QFilter> getPanelFilters() { return panelFilters; }
    /** Filter of the fast search (host command "search"); value is "field1,field2#text", compare "ftlike". */
    public QFilter getSearchFilter() { return searchFilter; }
    public void setSearchFilter(QFilter searchFilter) { this.searchFilter = searchFilter; }

    public List<IListColumn> getColumns() { return columns; }
    public DynamicObjectCollection getRows() { return rows; }
    public int getDataCount() { return dataCount; }

    /** Stores the result of a binding (called by the host). */
    public void bound(List<IListColumn> columns, DynamicObjectCollection rows, int dataCount) {
        this.columns = columns;
        this.rows = rows;
        this.dataCount = dataCount;
    }

    public void refresh() {
        if (clearSelectionOnRefresh) {
            clearSelection();
            clearSelectionOnRefresh = false;
        }
        if (host() != null) {
            host().bindList(this);
        }
    }

    public void refreshData() { refresh(); }
}
