/*
 * Builds a map from module code to display name in the current language, falling back to the zh_CN
 * name and appending the trimmed version after a space. The map is cached per scope and language
 * in LicenseModuleLocalCache, and a copy is returned.
 */
package kd.bos.license.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.LocalCache.LicenseModuleLocalCache;

/**
 * 许可模块：编码 -> 名称与版本（当前语言）
 */
public class LicenseModuleUtil {

    private LicenseModuleUtil() {
    }

    /**
     * 模块编码 -> "名称 版本"（无版本时仅名称）
     */
    public static Map<String, String> getAllLicenseModuleName() {
        String lang = LicenseGroupUtil.lang();
        Map<String, String> names = LicenseModuleLocalCache.get(LicenseUtil.cacheScope() + "|" + lang, k -> DB.query(DBRoute.base,
                "select m.fnumber, m.fversion, l.fname, d.fname fdefname from t_lic_module m "
                        + "left join t_lic_module_l l on l.fid = m.fid and l.flocaleid = ? "
                        + "left join t_lic_module_l d on d.fid = m.fid and d.flocaleid = ?",
                new Object[] {lang, LicenseGroupUtil.DEFAULT_LANG}, rs -> {
                    Map<String, String> result = new LinkedHashMap<>(16);
                    while (rs.next()) {
                        String name = LicenseGroupUtil.localName(rs);
                        if (LicenseGroupUtil.isBlank(name)) {
                            continue;
                        }
                        String version = rs.getString("fversion");
                        // Name "Finance" with version " 2.0 " gives "Finance 2.0"; a blank version
                        // leaves the name alone, and modules named in neither language are
                        // skipped.
                        result.put(rs.getString("fnumber"), LicenseGroupUtil.isBlank(version) ? name : name + " " + version.trim());
                    }
                    return result;
                }));
        return new LinkedHashMap<>(names);
    }
}
