// Stand-in for the host platform: loads the rows of a list. Default: the entity's rows through
// BusinessDataServiceHelper.load with the list's filters and order, sliced to the page.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.EntityInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    /** Result of the last getData: total row count. */
    public static class QueryResult {
        private int dataCount;

        public int getDataCount() { return dataCount; }
        public void setDataCount(int dataCount) { this.dataCount = dataCount; }
        /**
         * In this stub the collection is dropped and only the count set by getData is kept.
         */
        public void setCollection(DynamicObjectCollection collection) {}
    }

    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private List<String> listFields = new ArrayList<>();
    private final QueryResult queryResult = new QueryResult();

    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : qFilters; }
    public String getOrderByExpr() { return orderByExpr; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }
    public void setListFields(List<String> listFields) { this.listFields = listFields; }
    public QueryResult getQueryResult() { return queryResult; }
    public int getDataCount() { return queryResult.getDataCount(); }
    public int getRealCount() { return getDataCount(); }

    public DynamicObjectCollection getData(int start, int limit) {
        if (entityId == null) {
            queryResult.setDataCount(0);
            return new DynamicObjectCollection();
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : qFilters) {
            if (f != null) filters.add(SearchFilters.toQueryFilter(f));
        }
        DynamicObject[] all = BusinessDataServiceHelper.load(entityId, selectProperties(),
                filters.toArray(new QFilter[0]), getOrderByExpr());
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        int total = all == null ? 0 : all.length;
        for (int i = Math.max(0, start); all != null && i < total && (limit <= 0 || i < start + limit); i++) {
            page.add(all[i]);
        }
        queryResult.setDataCount(total);
        return page;
    }

    /** The key plus the entity's properties named (first path part) by the list's columns. */
    protected String selectProperties() {
        EntityInfo info = EntityInfo.of(entityId);
        Set<String> props = new LinkedHashSet<>();
        props.add(info == null ? "id" : info.getPk());
        for (String field : listFields) {
            if (field == null) continue;
            String top = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            if (top.endsWith("_id")) top = top.substring(0, top.length() - 3);
            if (info == null || info.hasField(top)) props.add(top);
        }
        return String.join(",", props);
    }
}
