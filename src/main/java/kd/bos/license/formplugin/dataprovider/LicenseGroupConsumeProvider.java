/*
 * Builds the license-group consumption list, one row per visible license group, with total, used,
 * unsynced and warning counts. getData loads every license detail and counts user assignments per
 * group and sync status, optionally for one legal person only. It sorts the details by validity
 * state and then by Chinese name order, and marks rows that are expired or not yet effective. When
 * allocated counts exceed a group's total, it restores the newest license snapshot. The rows and
 * side data are stored as JSON in the view's page cache. dataCount is set only by getData, and
 * every count getter returns it.
 */
package kd.bos.license.formplugin.dataprovider;

import com.ibm.icu.util.Calendar;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.license.engine.LicenseSnapshotEngine;
import kd.bos.license.engine.LicenseUserRelEngine;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class LicenseGroupConsumeProvider extends ListDataProvider
{
    private static final String ENTITY_SNAPSHOT = "lic_snapshot";
    private static final String GROUPINFO_ENTITY = "lic_groupconsumedetail";
    private static final String GROUP_NAME = "group_name";
    private static final String GROUP_TOTAL = "group_total";
    private static final String GROUP_USED = "group_used";
    private static final String GROUP_UNSYNC = "group_unsync";
    private static final String GROUP_WARN= "group_warn";
    /**
     * Stays null when built with the no-argument constructor; getData then skips the legal-person
     * lookup and the page-cache writes.
     */
    private IFormView view = null;
    /**
     * Number of rows produced by the latest getData call; it is reset before the row loop and also
     * serves as the index of the next row for greyRow.
     */
    private int dataCount = 0;

    /**
     * Suffix added to the group name when now is past the extended end date; BEFORE_NOW is added
     * when now is before the begin date.
     */
    private String AFTER_NOW = ResManager.loadKDString("（已过期）", "UserLicenseGroupListPlugin_103", "bos-license-formplugin", new Object[0]);
    private String BEFORE_NOW = ResManager.loadKDString("（未生效）", "UserLicenseGroupListPlugin_104", "bos-license-formplugin", new Object[0]);

    /**
     * A total of exactly this value marks a group that showLeftTreeLicenseGroup hides from the
     * list.
     */
    private static final int MAX_TOTAL_COUNT = 999999;
    private static final Log logger = LogFactory.getLog(LicenseGroupConsumeProvider.class);

    public LicenseGroupConsumeProvider() {}

    public LicenseGroupConsumeProvider(IFormView view)
    {
        this.view = view;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit)
    {
        // start and limit are ignored: every call rebuilds all rows and returns them as a single
        // page.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(GROUPINFO_ENTITY);
        DynamicObjectCollection curPageData = new DynamicObjectCollection(dataEntityType, null);
        Map<String, DynamicObject> groupInfos = new HashMap<>(16);
        Set<Integer> greyRow = new HashSet<>(16);
        Map<String, String> greyKeyAndDate = new HashMap<>(16);
        String legalPersonId = null;
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (null != this.view && enableLegalPersonAssign)
            legalPersonId = this.view.getPageCache().get("legalpersonId");


        DynamicObject[] licensesObj = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount,lic_licensedetail.begindate,lic_licensedetail.enddate", null);

        // Returns an empty collection when no license exists, or when legal-person assignment is
        // on but the page cache holds no legal person id.
        if(null == licensesObj || licensesObj.length == 0||(enableLegalPersonAssign&&StringUtils.isEmpty(legalPersonId))){
            return curPageData;
        }
        // An id of "0" is handled like having no legal person, so totals and used counts come from
        // the license details themselves.
        boolean isLegalPerson = enableLegalPersonAssign && !"0".equals(legalPersonId);
        Map<String, Integer> unSyncCount = new HashMap<>(16);
        Map<String, Integer> warnCount = new HashMap<>(16);
        Map<String, Integer> syncCount = new HashMap<>(16);
        Map<String, Integer> legalPersonTotal = new HashMap<>(16);
        // Per group id, an Integer[3] holds the status "1" count, the status "2" count and the sum
        // of all other statuses; slots with no matching row stay null.
        Map<String, Integer[]> groupInfoCurrDataCenter = new HashMap<>(16);
        List<Long> groupIds = new ArrayList<>(16);

        StringBuilder sql = new StringBuilder();
        Object[] sqlParams = new Object[0];
        if(isLegalPerson){
            sql.append("select fgroupid,fsyncstatus,count(1) fcount from t_lic_userlicensegroup where forgid = ?")
                    .append(" group by fgroupid ,fsyncstatus");
            // Long.valueOf throws if the cached id is not numeric. fassignednum becomes the group
            // total for this legal person at the row step.
            sqlParams = new Object[]{Long.valueOf(legalPersonId)};
            DB.query(DBRoute.base, "select fgroupid,fassignednum,fusednum from T_LIC_LEGALASSIGN where forgid = ?", sqlParams, rs -> {
                while (rs.next()) {
                    legalPersonTotal.put(rs.getString("fgroupid"), rs.getInt("fassignednum"));
                }
                return null;
            });
        }else{
            sql.append("select fgroupid,fsyncstatus,count(1) fcount from t_lic_userlicensegroup  group by fgroupid ,fsyncstatus");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // groupid-数量 从用户表查询

        DB.query(DBRoute.base, sql.toString(), sqlParams, rs -> {
            while (rs.next()) {
                String id = rs.getString("fgroupid");
                String status = rs.getString("fsyncstatus");
                int count = rs.getInt("fcount");
                Integer[] licenseCount = groupInfoCurrDataCenter.computeIfAbsent(id, k -> new Integer[3]);
                if ("1".equals(status)) {
                    licenseCount[0] = count;
                    syncCount.put(id, count);
                } else if ("2".equals(status)) {
                    licenseCount[1] = count;
                    unSyncCount.put(id, count);
                } else {
                    // Several other statuses may each give a row for one group, so they are
                    // summed. For example, rows (g, 3, 2) and (g, 4, 5) give a warn count of 7.
                    Integer wcount = warnCount.get(id);
                    if(null==wcount){
                        licenseCount[2] = count;
                        warnCount.put(id, count);
                    }else{
                        licenseCount[2] += count;
                        warnCount.put(id, count+wcount);
                    }
                }
            }
            return null;
        });

        // Display names keyed by group id; a blank entry falls back to the detail's own
        // group.name.
        Map<String, String> licenseGroupName = LicenseGroupUtil.getLicenseGroup(null);
        DynamicObjectCollection allLicenseDetail = null;
        // The first license's detail collection is reused as the accumulator, so every later
        // license's details are appended into that object.
        for (DynamicObject licenseObj : licensesObj) {
            if (null == allLicenseDetail) {
                allLicenseDetail = (DynamicObjectCollection) licenseObj.get("lic_licensedetail");
                continue;
            }
            allLicenseDetail.addAll((DynamicObjectCollection) licenseObj.get("lic_licensedetail"));
        }

        if(null==allLicenseDetail||allLicenseDetail.isEmpty()){
            return curPageData;
        }
        Comparator<Object> chineseComparator = Collator.getInstance(Locale.CHINESE);
        // compareNow ranks effective as 1, not yet effective as 0 and expired as -1; a higher rank
        // sorts first. Within one rank, names are ordered by the Chinese collator, and a null name
        // makes the comparator return 1.
        allLicenseDetail.sort((dy1,dy2) -> {
            Date beginDate = dy1.getDate("begindate");
            Date endDate = dy1.getDate("enddate");
            Date beginDate2 = dy2.getDate("begindate");
            Date endDate2 = dy2.getDate("enddate");
            int comparedy1 = compareNow(beginDate, endDate);
            int comparedy2 = compareNow(beginDate2, endDate2);
            if(comparedy1==comparedy2){
                String name1 = licenseGroupName.get(dy1.getString("group.id"));
                if(StringUtils.isEmpty(name1)) {
                    name1 = dy1.getString("group.name");
                }
                String name2 = licenseGroupName.get(dy2.getString("group.id"));
                if(StringUtils.isEmpty(name2)) {
                    name2 = dy2.getString("group.name");
                }
                if(null==name1||null==name2) {
                    return 1;
                }
                List<String> textList = Arrays.asList(name1, name2);
                Collections.sort(textList, chineseComparator);
                // Equal names also return -1, because the first check already matches.
                if (textList.get(0).equals(name1)) {
                    return -1;
                } else if (textList.get(0).equals(name2)) {
                    return 1;
                } else {
                    return 0;
                }
            }else{
                return comparedy1 > comparedy2 ? -1 : 1;
            }
        });

        Map<Long, Integer> licAllocateNumberByGroupIds = new HashMap<>(0);
        // Allocated counts are only looked up when amount control depends on time and the list is
        // not for a legal person. Otherwise the map stays empty, so nothing is overridden at the
        // row step.
        if (!LicenseCache.isCtrlAmountIgnoreTime() && !isLegalPerson) {
            DB.query(DBRoute.base, "select b.fgroupid from t_lic_group a join t_lic_licensedetail b on a.fid  =  b.fgroupid where a.ftype = '1'", rs -> {
                while (rs.next()) {
                    groupIds.add(rs.getLong("fgroupid"));
                }
                return null;
            });
            licAllocateNumberByGroupIds = LicenseUserRelEngine.getLicAllocateNumberByGroupIds(groupIds);
        }
        boolean isNeedUpdate = false;
        dataCount = 0;
        for (DynamicObject licensedetail : allLicenseDetail) {
            // The row is created before the visibility check, so hidden details just drop their
            // row.
            DynamicObject listRow = new DynamicObject(dataEntityType);
            if(!showLeftTreeLicenseGroup(licensedetail)){
                continue;
            }

            String id = licensedetail.getString("group.id");
            listRow.set("id", id);
            String name = licenseGroupName.get(id);
            if(StringUtils.isEmpty(name))
                name = licensedetail.getString("group.name");
            listRow.set(GROUP_NAME, name);

            int totalcount = licensedetail.getInt("totalcount");
            int assignedcount = licensedetail.getInt("assignedcount");
            // In legal-person mode, groups with no T_LIC_LEGALASSIGN row are skipped. Used becomes
            // the synced user count (0 if none), and total becomes the assigned number.
            if(isLegalPerson) {
                Integer legalPersonTotalCount = legalPersonTotal.get(id);
                if(null==legalPersonTotalCount){
                    continue;
                }
                Integer count = syncCount.get(id);
                assignedcount = (null == count) ? 0 : count;
                totalcount = legalPersonTotalCount;
            }
            if(null != licAllocateNumberByGroupIds){
                // Long.parseLong throws if a group id is not numeric.
                Integer count = licAllocateNumberByGroupIds.get(Long.parseLong(id));
                if(null != count) {
                    assignedcount = count ;
                    // Used is capped at the total, and the overflow triggers a snapshot restore
                    // after the loop. For example, 12 allocated against a total of 10 shows 10 and
                    // sets isNeedUpdate.
                    if(count > totalcount) {
                        isNeedUpdate = true;
                        assignedcount = totalcount;
                    }
                }
            }
            listRow.set(GROUP_TOTAL, totalcount);
            listRow.set(GROUP_USED, assignedcount);
            Integer uCount = unSyncCount.get(id);
            uCount = (null == uCount) ? 0 : uCount;
            listRow.set(GROUP_UNSYNC, uCount);
            Integer wCount = warnCount.get(id);
            wCount = (null == wCount) ? 0 : wCount;
            listRow.set(GROUP_WARN, wCount);

            Date beginDate = licensedetail.getDate("begindate");
            Date endDate = licensedetail.getDate("enddate");
            // Validity marks apply only when both dates are set; a detail missing either date is
            // shown as normal.
            if (null != beginDate && null != endDate) {
                Date now = TimeServiceHelper.now();
                // End date counts through the whole day: HOUR, MINUTE and SECOND are set to
                // 23:59:59. HOUR is the 12-hour field, so this is only end of day when the time is
                // already PM; milliseconds stay as they were.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.set(Calendar.HOUR, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                endDate = calendar.getTime();
                // A not-yet-effective row also records its begin date as yyyy-MM-dd under the
                // group id; an expired row is greyed without a date.
                if (now.before(beginDate)) {
                    listRow.set(GROUP_NAME, name + BEFORE_NOW);
                    greyRow.add(this.dataCount);
                    greyKeyAndDate.put(id, sdf.format(beginDate));
                } else if (now.after(endDate)) {
                    greyRow.add(this.dataCount);
                    listRow.set(GROUP_NAME, name + AFTER_NOW);
                }
            }
            this.dataCount += 1;
            curPageData.add(listRow);
            // If two details share a group id, both rows are listed but groupInfos keeps only the
            // later one.
            groupInfos.put(id, listRow);
        }

        if(isNeedUpdate){
            LicenseSyncLog licenseSyncLog = new LicenseSyncLog();
            // When no snapshot exists, the license is downloaded first, which throws
            // KDBizException on failure, and the snapshots are loaded again.
            DynamicObject[] snapshots = BusinessDataServiceHelper.load("lic_snapshot", "data, snapshottype", null);
            if (null == snapshots || snapshots.length == 0) {
                downloadAndUpdateLic(true, licenseSyncLog);
                snapshots = BusinessDataServiceHelper.load("lic_snapshot", "data, snapshottype", null);
            }
            // Sorting ascending by numeric snapshottype puts the highest type last, and that
            // snapshot's data is restored.
            Arrays.sort(snapshots,(o1, o2) -> {
                int type1 = Integer.parseInt(o1.getString("snapshottype"));
                int type2 = Integer.parseInt(o2.getString("snapshottype"));
                return type1 - type2;
            });
            String data =snapshots[snapshots.length-1].getString("data");
            LicenseSnapshotEngine.restoreSnap(data,true);
        }
        if (null != this.view) {
            IPageCache pageCache = this.view.getPageCache();
            pageCache.put("groupInfo", SerializationUtils.toJsonString(groupInfos));
            // Grey row indexes refer to positions in curPageData, which matches the sorted order
            // of the visible details.
            pageCache.put("colorColumn", SerializationUtils.toJsonString(greyRow));
            pageCache.put("keyAndBeginDate", SerializationUtils.toJsonString(greyKeyAndDate));
            pageCache.put("groupInfoCurrDC", SerializationUtils.toJsonString(groupInfoCurrDataCenter));
        }

        // The query result gets the same collection and count, so the framework's paging sees
        // every row as one page.
        getQueryResult().setDataCount(this.dataCount);
        getQueryResult().setCollection(curPageData);
        return curPageData;
    }

    /**
     * Shows only groups of type "1" whose total is not the hidden marker value.
     */
    private boolean showLeftTreeLicenseGroup(DynamicObject licensedetail) {
        String type = licensedetail.getString("group.type");
        if (!"1".equals(type)) // 只显示类型为1的授权分组
            return false;
        int totalCount = licensedetail.getInt("totalcount");
        // 不限用户组 隐藏设置为999999 隐藏该分组
        if (LicenseGroupConsumeProvider.MAX_TOTAL_COUNT == totalCount) {
            return false;
        }
        return true;
    }

    /**
     * Returns 1 when either date is missing or now lies in the range, 0 before the begin date, and
     * -1 after the end date. The end date is moved to 23:59:59 the same way getData does it.
     */
    private int compareNow(Date beginDate, Date endDate) {
        if (null != beginDate && null != endDate) {
            Date now = TimeServiceHelper.now();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endDate = calendar.getTime();
            if (now.before(beginDate)) {
                return 0;
            } else if (now.after(endDate)) {
                return -1;
            }
        }
        return 1;
    }

    /**
     * An exception from the download is logged and treated as a failed update. The sync log's
     * operator is then set to -10000, and a false result throws KDBizException. The first download
     * argument is always true.
     */
    private static void downloadAndUpdateLic(boolean isHighAvailabilityMode, LicenseSyncLog licenseSyncLog) {
        UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
        boolean updateLicenseResult = false;
        try {
            updateLicenseResult = updateLicGroupUser.downloadAndUpdateLicUser(true, licenseSyncLog, isHighAvailabilityMode);
        } catch (Exception e) {
            logger.error("更新许可异常", e);
        }
        if (null != licenseSyncLog)
            licenseSyncLog.setOperator(-10000L);
        if (!updateLicenseResult) {
            logger.error("更新许可异常");
            throw new KDBizException(ResManager.loadKDString("更新许可异常", "LicenseCache_0", "bos-license-business", new Object[0]));
        }
    }
    /**
     * getDataCount, getRealCount, getMaxCount and getMaxReturnData all report only the row count
     * of the last getData call, 0 before any call.
     */
    public int getDataCount() {
        return this.dataCount;
    }

    public int getRealCount() {
        return this.dataCount;
    }

    /**
     * True only when both dates are set and now lies between the begin date and the end date moved
     * to 23:59:59; a missing date gives false.
     */
    public boolean isEffect(Date beginDate, Date endDate) {
        if (null != beginDate && null != endDate) {
            Date now = TimeServiceHelper.now();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endDate = calendar.getTime();
            return (!now.before(beginDate) && !now.after(endDate));
        }
        return false;
    }

    public int getMaxCount() {
        return this.dataCount;
    }

    public int getMaxReturnData() {
        return this.dataCount;
    }
}
