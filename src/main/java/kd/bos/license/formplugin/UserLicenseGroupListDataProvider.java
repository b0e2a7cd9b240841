package kd.bos.license.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 用户许可分组列表的数据：实体的行，分组名取当前语言的许可分组名（有则替换）
 */
class UserLicenseGroupListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows == null || rows.isEmpty()) {
            return rows;
        }
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        for (DynamicObject row : rows) {
            String name = licenseGroup.get(row.getString("group.id"));
            if (name != null) {
                row.set("group.name", name);
            }
        }
        return rows;
    }
}
