/*
 * Supports a license update in three steps. clearTrialTable empties the trial tables, and
 * isNeedShowUpdateWindows compares the trial totals per group with the current totals.
 * restoreSnapAllAccount snapshots each account's group-to-index sets as JSON into the trial cache
 * type.
 */
package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * 许可更新：试算表的清理、是否需要更新确认窗口、试算集合
 */
public class LicenseUpdateUtil {

    /** 试算表，按删除顺序 */
    private static final String[] TRIAL_TABLES = {"t_lic_licgroupapps_trial", "t_lic_licdetail_trial",
            "t_lic_license_trial", "t_lic_userlicgroup_trial"};

    private LicenseUpdateUtil() {
    }

    /**
     * 清空试算表
     */
    public static void clearTrialTable() {
        for (String table : TRIAL_TABLES) {
            // Tables are deleted one at a time in the array's order, each with its own statement.
            DB.execute(DBRoute.base, "delete from " + table);
        }
    }

    /**
     * 新许可（试算表）与当前许可相比，有分组的授权数减少或分组消失时需要弹出更新确认窗口；没有试算许可时不需要
     */
    public static boolean isNeedShowUpdateWindows() {
        Map<Long, Integer> trial = LicenseUtil.queryGroupCounts(
                "select fgroupid, sum(ftotalcount) from t_lic_licdetail_trial group by fgroupid");
        // No trial detail rows means there is no trial license, so no confirmation is needed.
        if (trial.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, Integer> now : LicenseCache.getGroupTotal().entrySet()) {
            Integer total = trial.get(now.getKey());
            // If current group 5 has 10 and the trial has 8, or the trial lacks group 5, this
            // returns true; groups only in the trial never trigger it.
            if (total == null || total < now.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把各账套当前的分组分配集合放入试算集合
     */
    public static void restoreSnapAllAccount() {
        Map<String, String> trialMap = new HashMap<>(4);
        // Passing null reads all groups. Each account becomes JSON keyed by string group id, for
        // example {"5":[1,2]}. putCache merges, so entries from an earlier snapshot remain unless
        // the type was cleared first.
        LicenseUserRelEngine.getAllAccountGroupUserIndexs(null).forEach((accountId, groupIndexs) -> {
            Map<String, Object> json = new HashMap<>(groupIndexs.size());
            groupIndexs.forEach((groupId, indexs) -> json.put(String.valueOf(groupId), indexs));
            trialMap.put(accountId, JSON.toJSONString(json));
        });
        LicenseCacheMrg.putCache(LicenseCacheMrg.getTypeLicenseTrialRedisMap(), trialMap);
    }
}
