/*
 * Post-processes one page of the standard list query. It replaces each row's business object name
 * with the name loaded from the cached bos_entityobject records, matched by object number. It also
 * turns the comment codes reduce_count and reduce_module into localized messages. When no sort
 * order is set, the default is status descending, then modify time ascending.
 */
package kd.bos.license.formplugin.dataprovider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StandardDevGroupListDataProvider extends ListDataProvider {

	private static final String REDUCE_COUNT = "reduce_count";
	private static final String REDUCE_MODULE = "reduce_module";
	
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection curPageData = super.getData(start, limit);
		if(curPageData == null || curPageData.isEmpty()) {
			return curPageData;
		}
		
		// Keys start with an empty name. Numbers whose loaded name is blank are removed, and
		// unmatched numbers keep "", so the blank check below leaves those rows' names unchanged.
		Map<String, String> objNumberAndName = new HashMap<>(16);
		for (DynamicObject data : curPageData) {
			objNumberAndName.put(data.getString("bizobject.number"), "");
		}
		
		if (CollectionUtils.isEmpty(objNumberAndName)) {
			return curPageData;
		}
		// Each returned map key is read as an object number via String.valueOf and matched against
		// the page's numbers.
		Map<Object, DynamicObject> loadDatas = BusinessDataServiceHelper.loadFromCache("bos_entityobject",
				"name",  new QFilter[] { new QFilter("number", "in", objNumberAndName.keySet()) });
		if (!CollectionUtils.isEmpty(loadDatas)) {
			for (Map.Entry<Object, DynamicObject> data : loadDatas.entrySet()) {
				String objNum = String.valueOf(data.getKey());
				DynamicObject nameObj = data.getValue();
				if(null == nameObj ) {
					continue;
				}
				String name = nameObj.getString("name");
				if(StringUtils.isBlank(name)) {
					objNumberAndName.remove(objNum);
					continue;
				}
				objNumberAndName.put(objNum, name );
			}
		}
		for (DynamicObject data : curPageData) {
			String objNum = data.getString("bizobject.number");
			String name = objNumberAndName.get(objNum);
			if(!StringUtils.isBlank(objNum) && !StringUtils.isBlank(name)) {
				data.set("bizobject.name", name );
			}
			String comment = data.getString("comment");
			if(StringUtils.isBlank(comment)) {
				continue;
			}
			
			// Any other non-blank comment is left as stored.
			if(REDUCE_COUNT.equals(comment)) {
				data.set("comment", ResManager.loadKDString("由于减站导致站点数不足。", "StandardDevGroupListPlugin_5", "bos-license-formplugin", new Object[0]));
			} else if(REDUCE_MODULE.equals(comment)) {
				data.set("comment", ResManager.loadKDString("未购买开发服务运行时-融合版许可分组。", "StandardDevGroupListPlugin_6", "bos-license-formplugin", new Object[0]));
			}
		}
		return curPageData;
	}
	
	@Override
	public String getOrderByExpr() {
		String orderByExpr = super.getOrderByExpr();
		// A blank order from the parent is replaced by the default; otherwise the parent's order
		// is fetched again and returned.
		if(StringUtils.isBlank(orderByExpr)) {
			return "status desc ,modifytime asc";
		}
		return super.getOrderByExpr();
	}
	

}
