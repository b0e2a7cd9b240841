// Stand-in for the host platform: filters (and order) a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private String orderBy;

    public ListFilterParameter() {}

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        if (qFilters != null) this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public void setFilter(QFilter filter) { this.filter = filter; }
    public String getOrderBy() { return orderBy; }

    /** All filters: the list filters plus the single filter. */
    public List<QFilter> getAllFilters() {
        List<QFilter> all = new ArrayList<>();
        for (QFilter f : qFilters) if (f != null) all.add(f);
        if (filter != null) all.add(filter);
        return all;
    }
}
