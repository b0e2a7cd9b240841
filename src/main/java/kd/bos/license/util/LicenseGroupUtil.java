/*
 * Reads license group names, descriptions and counts from the base database. loadGroupNames joins
 * the localized table twice, once for the current language and once for the zh_CN fallback. It can
 * then override names with product-version rows from loadVersionRows, and the result is cached in
 * LicenseGroupLocalCache per scope, language, version and type. getLicenseGroup returns a copy of
 * that cached map, and getAllGroupIdAndName and getHasBoughtRegLicGroup build on it. The count
 * queries go through LicenseUtil.queryGroupCounts.
 */
package kd.bos.license.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.LocalCache.LicenseGroupLocalCache;

/**
 * 许可分组：分组id与名称（当前语言，按产品版本）、描述、已购注册用户分组、ISV 分组、本账套分配数
 */
public class LicenseGroupUtil {

    static final String DEFAULT_LANG = "zh_CN";

    private LicenseGroupUtil() {
    }

    /**
     * A missing request language falls back to DEFAULT_LANG.
     */
    static String lang() {
        Object lang = RequestContext.get().getLang();
        return lang == null ? DEFAULT_LANG : lang.toString();
    }

    /**
     * Whitespace-only strings count as blank.
     */
    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 当前语言的名称（fname），为空时取默认语言的（fdefname） */
    static String localName(ResultSet rs) throws SQLException {
        String name = rs.getString("fname");
        return isBlank(name) ? rs.getString("fdefname") : name;
    }

    /**
     * 分组id -> 名称（当前语言），type 为空时取全部分组
     */
    public static Map<String, String> getLicenseGroup(String type) {
        return getLicenseGroup(null, type);
    }

    /**
     * 分组id -> 名称（当前语言）；给出产品版本时，以该版本的分组名称覆盖
     */
    public static Map<String, String> getLicenseGroup(String productVersion, String type) {
        String lang = lang();
        // The version is trimmed and a blank version or type becomes an empty segment. So " V1 "
        // and "V1" share an entry, as do null and "".
        String key = LicenseUtil.cacheScope() + "|" + lang + "|" + (isBlank(productVersion) ? "" : productVersion.trim()) + "|" + (isBlank(type) ? "" : type);
        Map<String, String> names = LicenseGroupLocalCache.get(key, k -> loadGroupNames(productVersion, type, lang));
        // Returns a copy so callers can change it without altering the cached map.
        return new LinkedHashMap<>(names);
    }

    private static Map<String, String> loadGroupNames(String productVersion, String type, String lang) {
        // Alias l is the current language and d is the default language; groups with no name in
        // either are dropped further down.
        StringBuilder sql = new StringBuilder("select g.fid, l.fname, d.fname fdefname from t_lic_group g ")
                .append("left join t_lic_group_l l on l.fid = g.fid and l.flocaleid = ? ")
                .append("left join t_lic_group_l d on d.fid = g.fid and d.flocaleid = ? ");
        List<Object> params = new ArrayList<>(4);
        // Parameter order is lang and DEFAULT_LANG for the two flocaleid placeholders, then the
        // optional type.
        params.add(lang);
        params.add(DEFAULT_LANG);
        if (!isBlank(type)) {
            sql.append("where g.ftype = ? ");
            params.add(type);
        }
        sql.append("order by g.fid");
        Map<String, String> names = DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            Map<String, String> result = new LinkedHashMap<>(64);
            while (rs.next()) {
                String name = localName(rs);
                if (!isBlank(name)) {
                    result.put(rs.getString("fid"), name);
                }
            }
            return result;
        });
        if (!isBlank(productVersion)) {
            for (Map.Entry<String, String[]> version : loadVersionRows(productVersion, lang).entrySet()) {
                String name = version.getValue()[0];
                // A version name replaces or adds an entry only when no type is asked for or the
                // group's type equals row[2], the ftype column.
                if (!isBlank(name) && (isBlank(type) || type.equals(version.getValue()[2]))) {
                    names.put(version.getKey(), name);
                }
            }
        }
        return names;
    }

    /** 产品版本下的分组：groupId -> [名称, 描述, 分组类型]；当前语言优先，其次不分语言的行 */
    private static Map<String, String[]> loadVersionRows(String productVersion, String lang) {
        // Rows whose locale is null or a single space are language-neutral; results are ordered by
        // group, then locale.
        String sql = "select v.fgroupid, v.fname, v.fgroupdes, v.flocaleid, g.ftype from t_lic_groupversion v "
                + "join t_lic_group g on g.fid = v.fgroupid where v.fproductversion = ? "
                + "and (v.flocaleid is null or v.flocaleid = ' ' or v.flocaleid = ?) order by v.fgroupid, v.flocaleid";
        return DB.query(DBRoute.base, sql, new Object[] {productVersion.trim(), lang}, rs -> {
            Map<String, String[]> result = new HashMap<>(16);
            while (rs.next()) {
                String groupId = rs.getString("fgroupid");
                boolean ofLang = lang.equals(rs.getString("flocaleid"));
                // A row in the request language replaces anything stored for its group, while a
                // neutral row is kept only if nothing is stored yet. So with neutral "A" and en_US
                // "B" under en_US, the result is "B" in either order.
                if (ofLang || !result.containsKey(groupId)) {
                    result.put(groupId, new String[] {rs.getString("fname"), rs.getString("fgroupdes"), rs.getString("ftype")});
                }
            }
            return result;
        });
    }

    /**
     * 分组id -> 名称（当前语言），键为 Long
     */
    public static Map<Long, String> getAllGroupIdAndName(String type) {
        Map<Long, String> result = new LinkedHashMap<>(64);
        // Long.valueOf throws NumberFormatException if a group fid is not numeric.
        getLicenseGroup(type).forEach((id, name) -> result.put(Long.valueOf(id), name));
        return result;
    }

    /**
     * 产品版本下的分组描述：分组id -> 描述
     */
    public static Map<String, String> getLicenseGroupDes(String productVersion) {
        Map<String, String> result = new HashMap<>(16);
        if (isBlank(productVersion)) {
            return result;
        }
        loadVersionRows(productVersion, lang()).forEach((id, row) -> {
            // Groups whose version description is blank are left out.
            if (!isBlank(row[1])) {
                result.put(id, row[1]);
            }
        });
        return result;
    }

    /**
     * 许可中已购买的注册用户分组（类型 1）：分组id -> 名称
     */
    public static Map<String, String> getHasBoughtRegLicGroup() {
        // Uses the cached type "1" names and falls back to fnumber for groups that have no
        // localized name.
        Map<String, String> names = getLicenseGroup("1");
        return DB.query(DBRoute.base, "select distinct g.fid, g.fnumber from t_lic_licensedetail d "
                + "join t_lic_group g on g.fid = d.fgroupid where g.ftype = ?", new Object[] {"1"}, rs -> {
                    Map<String, String> result = new LinkedHashMap<>(16);
                    while (rs.next()) {
                        String id = rs.getString("fid");
                        String name = names.get(id);
                        result.put(id, name == null ? rs.getString("fnumber") : name);
                    }
                    return result;
                });
    }

    /**
     * 本账套各分组已分配（已同步）用户数，分组id 可为字符串或数字
     */
    public static Map<Long, Integer> getCurAccountAssignByGroupIds(List<?> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return new HashMap<>(16);
        }
        List<Object> params = new ArrayList<>(groupIds.size() + 1);
        // Each id goes through String.valueOf and trim before Long.valueOf, so "12 " and 12L both
        // work, and a non-numeric id throws NumberFormatException. The trailing "1" binds
        // fsyncstatus after the in list.
        groupIds.forEach(id -> params.add(Long.valueOf(String.valueOf(id).trim())));
        params.add("1");
        return LicenseUtil.queryGroupCounts("select fgroupid, count(distinct fuserid) from t_lic_userlicensegroup where fgroupid in "
                + LicenseUtil.placeholders(groupIds.size()) + " and fsyncstatus = ? group by fgroupid", params.toArray());
    }

    /**
     * ISV 产品的分组id
     */
    public static List<Long> getAllIsvGroupId() {
        // Only groups whose fprodid matches an ISV product row are returned, ordered by id.
        return DB.query(DBRoute.base, "select g.fid from t_lic_group g join t_lic_isvprod p on p.fid = g.fprodid order by g.fid",
                rs -> {
                    List<Long> result = new ArrayList<>(16);
                    while (rs.next()) {
                        result.add(rs.getLong("fid"));
                    }
                    return result;
                });
    }
}
