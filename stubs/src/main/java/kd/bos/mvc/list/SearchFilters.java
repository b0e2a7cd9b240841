// Stand-in for the host platform: turns a fast-search filter (compare "ftlike", value
// "field1,field2#text") into a query filter: field1 like %text% or field2 like %text%.
package kd.bos.mvc.list;

import kd.bos.orm.query.QFilter;

public final class SearchFilters {
    private SearchFilters() {}

    public static QFilter searchFilter(String fieldsCsv, String text) {
        String first = fieldsCsv.split(",")[0].trim();
        return new QFilter(first, "ftlike", fieldsCsv + "#" + text);
    }

    public static QFilter toQueryFilter(QFilter f) {
        Object value = f.getValue();
        if (!"ftlike".equalsIgnoreCase(f.getCP()) || !(value instanceof String) || !((String) value).contains("#")) {
            return f;
        }
        String v = (String) value;
        String[] fields = v.substring(0, v.indexOf('#')).split(",");
        String text = v.substring(v.indexOf('#') + 1);
        QFilter result = null;
        for (String term : text.split("\b")) {
            if (term.startsWith("%") && term.endsWith("%") && term.length() >= 2) term = term.substring(1, term.length() - 1);
            for (String field : fields) {
                QFilter one = new QFilter(field.trim(), "like", "%" + term + "%");
                result = result == null ? one : result.or(one);
            }
        }
        if (result == null) return f;
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            if ("or".equalsIgnoreCase(nest.getOp())) result.or(nest.getFilter()); else result.and(nest.getFilter());
        }
        return result;
    }
}
