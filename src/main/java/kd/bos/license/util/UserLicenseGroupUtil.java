/*
 * Reads, adjusts and displays per-group license counts held as detail rows under license records.
 * updateLicenseDetail shifts one group's assigned and remaining counts by a delta.
 * checkLicenseNumber reports whether a group, given by id or by number, still has seats.
 * getLicenseNum labels tree nodes with "(assigned/total)" and greys those outside their validity
 * window, swapping in live allocation counts in high-availability mode. The legal-person helpers
 * read an app parameter, compare legal assignments against license totals with direct SQL, and
 * compute remaining counts per org, while other methods delegate to the license service and
 * engines.
 */
package kd.bos.license.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.license.api.bean.LicenseError;
import kd.bos.license.engine.LicenseAssignEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class UserLicenseGroupUtil {

	private static final String REMAINCOUNT = "remaincount";

	private static final String GROUP = "group";

	private static final String LIC_LICENSEDETAIL = "lic_licensedetail";

	/**
	 * Property path of the group field inside the detail entry, used as a filter to find license
	 * records that hold a row for a given group.
	 */
	private static final String LICENSEDETAIL_GROUP = LIC_LICENSEDETAIL + "." + GROUP;

	/**
	 * Field list loaded for each license record; the names after id are fields of the detail rows.
	 */
	private static final String LICENSESELECTSTR = "id,group,assignedCount,totalCount,remaincount,begindate,enddate";

	public static final String LIC_LICENSE = "lic_license";
	
	public static final String SPLIT = "_SPLIT_";
	
	private static Log logger = LogFactory.getLog(UserLicenseGroupUtil.class);

	/**
	 * 调用这个应该有锁
	 * @param groupId
	 * @param num 分配数量，增量
	 */
	public static void updateLicenseDetail(Long groupId, int num) {
		// Only the first license returned is adjusted, so when a group has rows in several
		// licenses, only the row in that first record changes.
		DynamicObject[] licensesNum = BusinessDataServiceHelper.load(LIC_LICENSE, LICENSESELECTSTR, new QFilter[] {new QFilter(LICENSEDETAIL_GROUP, "=", groupId)} );
		if(licensesNum != null && licensesNum.length > 0) {
            DynamicObjectCollection licensedetails = (DynamicObjectCollection)licensesNum[0].get(LIC_LICENSEDETAIL);
			for(DynamicObject licensedetail : licensedetails) {
				if(groupId.equals(((DynamicObject) licensedetail.get(GROUP)).getLong("id"))) {
					// Example: assigned 3, num 2, total 10 gives assigned 5 and remaining 5 and a
					// save; num -5 gives -2, so the loop breaks and nothing is saved.
					int assignedCount = (int) licensedetail.get("assignedcount") + num;
					int remaincount = getTotalNumberNoUpdateCache(groupId) - assignedCount;// 同时更新授权和剩余数
					if(assignedCount >= 0 && remaincount <= getTotalNumberNoUpdateCache(groupId)) {
						licensedetail.set("assignedcount", assignedCount);
						licensedetail.set(REMAINCOUNT, remaincount);
						// Saves the whole loaded array, which persists the changed row together
						// with its parent license.
						SaveServiceHelper.save(licensesNum[0].getDataEntityType(), licensesNum);
					} else {
						break;
					}
                }
            }
        }
	}

	/**
	 * 校验余额
	 *
	 * @param numberAndGroupId
	 * @return 有剩余数返回true
	 */
	public static boolean checkLicenseNumber(Map<String, String> numberAndGroupId) {
		// A null or empty map counts as having no remaining seats.
		if (CollectionUtils.isEmpty(numberAndGroupId)) {
			return false;
		}
		// The "groupId" entry wins; only when it is empty is the group found by "number" among
		// lic_group rows of type "1", taking the first match.
		String groupId = numberAndGroupId.get("groupId");
		if (StringUtils.isEmpty(groupId)) {
			String number = numberAndGroupId.get("number");
			DynamicObject[] userlicensegroup = BusinessDataServiceHelper.load("lic_group", "id,group", new QFilter[] {new QFilter("number", "=", number), new QFilter("type", "=", "1")});
			if(userlicensegroup != null && userlicensegroup.length > 0){
				groupId = userlicensegroup[0].getLong("id")+"";
			}
		}
		if (StringUtils.isEmpty(groupId)) {
			return false;
		}
		// groupId must be numeric here, since Long.valueOf throws NumberFormatException otherwise.
		DynamicObject[] licensesNum = BusinessDataServiceHelper.load(LIC_LICENSE, LICENSESELECTSTR, new QFilter[] {new QFilter(LICENSEDETAIL_GROUP, "=", Long.valueOf(groupId))} );
		if (licensesNum != null && licensesNum.length > 0) {
			DynamicObjectCollection licensedetails = (DynamicObjectCollection) licensesNum[0].get(LIC_LICENSEDETAIL);
			for (DynamicObject licensedetail : licensedetails) {
				// Compared as strings because groupId came from the map as a String.
				if (groupId.equals(String.valueOf(((DynamicObject) licensedetail.get(GROUP)).getLong("id")))) {
					// Returns true at the first matching row with a positive remaining count; zero
					// or negative keeps scanning and ends in false.
					if ((int) licensedetail.get(REMAINCOUNT) > 0 ) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 单个节点的组下人数统计
	 */
	public static TreeNode getLicenseNum(TreeNode treeNode) {
		// Returns the same node object, relabelled and possibly greyed.
		return getLicenseNum(Collections.singletonList(treeNode)).get(0);
	}

	/**
	 * 批量接口
	 *
	 * @param treeNodes
	 */
	public static List<TreeNode> getLicenseNum(List<TreeNode> treeNodes) {
		Date now = TimeServiceHelper.now();
		boolean highAvailabilityMode = LicenseUtil.isHighAvailabilityMode();
		boolean isCtrlAmountLic = LicenseCache.isCtrlAmountIgnoreTime();
		Boolean isPubTenantType = Boolean.valueOf(LicenseServiceHelper.getPubTenantType());
		logger.info("highAvailabilityMode:" + highAvailabilityMode + ",isCtrlAmountLic:" + isCtrlAmountLic
				+ ",isPubTenantType:" + isPubTenantType);
		// A null filter loads every license record, so totals cover all groups, not only the nodes
		// passed in.
		DynamicObject[] licensesNum = BusinessDataServiceHelper.load(LIC_LICENSE, LICENSESELECTSTR,
				null);
		// Keyed by group id as a String so lookups match TreeNode ids directly.
		Map<String, Integer> licenseGroupAssigned = new HashMap<>(16);
		Map<String, Boolean> licenseGroupEffective = new HashMap<>(16);
		// Collects type "1" groups, used only for the live allocation query when amount control is
		// off.
		Set<Long> registerGroupSet = new HashSet<>(16);
		// 高可用情况下实际分配数需要再算
        if (licensesNum != null && licensesNum.length > 0) {
            for (DynamicObject dynamicObject : licensesNum) {
                DynamicObjectCollection licensedetails = dynamicObject.getDynamicObjectCollection(LIC_LICENSEDETAIL);
                for (DynamicObject licensedetail : licensedetails) {
                    DynamicObject groupObj = licensedetail.getDynamicObject(GROUP);
                    String groupId = groupObj.getPkValue().toString();
                    if (groupObj.getString("type").equals("1")) {
                        registerGroupSet.add(Long.valueOf(groupId));
                    }
                    int assignCount = licensedetail.getInt("assignedCount");
                    // Sums assigned counts across licenses, e.g. rows of 4 and 6 for one group
                    // give 10.
                    licenseGroupAssigned.merge(groupId, assignCount, Integer::sum);

                    Date beginDate = licensedetail.getDate("begindate");
                    Date endDate = licensedetail.getDate("enddate");
                    // The end date's day is kept and its time set to 23:59:59, so a group stays
                    // effective for the whole last day; milliseconds keep their loaded value.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 59);
                    endDate = calendar.getTime();
                    // A group is effective only when now lies between begindate and the widened
                    // enddate; when a group appears in several licenses, its assigned counts are
                    // summed and the last detail row read decides its effectiveness.
                    if (now.before(beginDate) || now.after(endDate)) {
                        licenseGroupEffective.put(groupId, false);
                    } else {
                        licenseGroupEffective.put(groupId, true);
                    }
                }
            }
        }
		// Totals come from the license cache, keyed by Long group id.
		Map<Long, Integer> groupTotal = LicenseCache.getGroupTotal();
		if (highAvailabilityMode) {
			Map<Long, Integer> licAllocateNumberByGroupIds;
			if (!isCtrlAmountLic) {
				// Only type "1" groups are queried here; other groups keep their summed stored
				// counts.
				licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(new ArrayList<>(registerGroupSet));
			} else {
				// Every group found in the detail rows is queried for its assignment under this
				// account.
				licAllocateNumberByGroupIds = LicenseGroupUtil.getCurAccountAssignByGroupIds(new ArrayList<>(licenseGroupAssigned.keySet()));
			}
			// 用实际分配数覆盖
			for (Map.Entry<Long, Integer> entry : licAllocateNumberByGroupIds.entrySet()) {
				Long groupId = entry.getKey();
				Integer assigned = entry.getValue();
				// Converted to String to overwrite the stored sum in the String-keyed map.
				licenseGroupAssigned.put(groupId.toString(), assigned);
			}
		}
		for(TreeNode treeNode : treeNodes){
			String groupId = treeNode.getId();
			String text = treeNode.getText();
			// Each node id must be a numeric group id present in both the detail rows and the
			// cached totals, since both values are unboxed to int.
			int assignCount = licenseGroupAssigned.get(groupId);// 组下人数
			int total = groupTotal.get(Long.valueOf(groupId));//授权数
			// Example: "Sales(3/10)" becomes "Sales(5/10)"; text is cut at its first "(", so any
			// earlier parenthesis in the name is dropped too.
			int textflag = text.indexOf("(");
			if (textflag >= 0) {
				// 如果text中有(x/y)先截取
				treeNode.setText(text.substring(0, textflag) + "(" + assignCount + "/" + total + ")");
			} else {
				treeNode.setText(treeNode.getText() + "(" + assignCount + "/" + total + ")");
			}
			//不在有效期内则置灰
			if (!licenseGroupEffective.get(groupId)) {
				treeNode.setColor("#cccccc");
			}
		}
		return treeNodes;
	}

	public static int getTotalNumberNoUpdateCache(Object groupId) {
		return LicenseServiceHelper.getTotalNumberNoUpdateCache(groupId);
	}

	public static int getRemainNumber(Object groupId) {
		return LicenseServiceHelper.getRemainNumber(groupId);
	}
	
	private static boolean isEnableSysParam(String sysParamKey) {
		Object isEnable = getParameterFromCache(sysParamKey);
		// True only when the value's string form parses as "true", ignoring case; a missing value
		// or null map gives false.
		return isEnable != null && Boolean.parseBoolean(isEnable.toString());
	}
	
	/**
	 * 从缓存中获取参数
	 * 
	 * @param key
	 *            参数key
	 * @return 参数值，没有则为null
	 */
	private static Object getParameterFromCache(String key) {
	    // Parameters are read from the cache for a fixed app id and view type, the parameter root
	    // org and account book 0.
	    String licenseAppId = "83bfebc8000037ac";
	    AppParam appParam = new AppParam();
	    appParam.setAppId(licenseAppId);
	    appParam.setViewType("15");
	    appParam.setOrgId(ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId());
	    appParam.setActBookId(0L);
	    Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	    return paramMap == null ? null : paramMap.get(key);
	}
	
	/**
     * 判断系统是否允许法人分配账号
     *
     * @return boolean
     */
    public static boolean isEnableLegalPersonAssign() {
        // Reads the "legal_person_assign" switch through the cached app parameters.
        return isEnableSysParam("legal_person_assign");
    }

    /**
     * 检查法人组分配账号数据问题
     *
     * @return boolean 数据无问题返回true
     */
    public static boolean checkLegalPersonAssignData() {
        // Holds the license total per group, summed over its detail rows.
        Map<Long, Long> groupAll = new HashMap<>(16);
        // Reads totals straight from the detail table, bypassing the entity layer and the license
        // cache.
        String sql = "select fgroupid,ftotalcount from t_lic_licensedetail ";
        DB.query(DBRoute.base, sql, resultSet -> {
            while (resultSet.next()) {
                Long groupId = resultSet.getLong("fgroupid");
                Long count = resultSet.getLong("ftotalcount");
                groupAll.merge(groupId, count, Long::sum);
            }
            return true;
        });
        // Returns false at the first group whose summed legal assignments exceed its license
        // total, e.g. totals 5 and 5 against 12 assigned.
        sql = "select fgroupid, sum(fassignednum) sumcount from t_lic_legalassign group by fgroupid";
        return DB.query(DBRoute.base, sql, resultSet -> {
            while (resultSet.next()) {
                Long groupId = resultSet.getLong("fgroupid");
                Long count = resultSet.getLong("sumcount");
                Long groupSum = groupAll.get(groupId);
                // Groups with legal assignments but no detail rows are skipped rather than treated
                // as a data problem.
                if (groupSum != null && count > groupSum) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        });
    }

    /**
     * 把用户分配到许可分组
     *
     * @param userIds 用户
     * @param groupIds 许可分组
     * @param orgId 法人公司，为空或 0 表示不按法人分配
     * @param licenseSource 许可来源
     * @param flag 是否校验站点数
     * @return 分配失败的分组（站点数不足）或用户（不存在）
     */
    public static List<LicenseError> addUserGroupsById(Set<Long> userIds, Set<Long> groupIds,
            Long orgId, int licenseSource, boolean flag) {
        // Delegates to the assignment engine, which decides site-count checks and failures.
        return LicenseAssignEngine.addUserGroupsById(userIds, groupIds, orgId, licenseSource, flag);
    }

    /**
     * 法人公司在各分组的剩余可分配数（法人分配数 - 已用数）；法人在该分组没有分配时为 null
     */
    public static Map<Long, Integer> getGroupReCount(Set<Long> groupIds, Long orgId) {
        Map<Long, Integer> result = new HashMap<>(16);
        if (groupIds == null || groupIds.isEmpty()) {
            return result;
        }
        // Every requested group gets a key up front, so groups without a row for the org stay
        // mapped to null.
        groupIds.forEach(groupId -> result.put(groupId, null));
        // Without an org no query runs and every group stays null.
        if (orgId == null) {
            return result;
        }
        List<Object> params = new ArrayList<>(groupIds);
        // Parameters are the group ids for the IN placeholders followed by orgId for the forgid
        // condition, matching the SQL's order.
        params.add(orgId);
        // Each returned group maps to assigned minus used, with null sums read as 0, e.g. 10
        // assigned and 4 used gives 6.
        result.putAll(LicenseUtil.queryGroupCounts("select fgroupid, coalesce(sum(fassignednum), 0) - coalesce(sum(fusednum), 0) "
                + "from t_lic_legalassign where fgroupid in " + LicenseUtil.placeholders(groupIds.size()) + " and forgid = ? group by fgroupid",
                params.toArray()));
        return result;
    }
}
