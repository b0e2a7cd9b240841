/*
 * Implements the license service. syncUserGroup asks LicenseServer to sync, writes a header log
 * row and one detail row carrying the same reason, and returns a status map. addAssignLogs turns
 * assignment log objects into rows for a single batch insert.
 */
package kd.bos.license.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.licenseserver.LicenseServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 许可服务的实现，注册于 META-INF/services/kd.bos.license.api.ILicenseService
 */
public class LicenseServiceImpl implements ILicenseService {

    private static final Log logger = LogFactory.getLog(LicenseServiceImpl.class);

    /** 同步许可日志的操作 */
    public static final String OPERATION_SYNC = "syncUserGroup";

    @Override
    public Map<String, Object> syncUserGroup(boolean isTest) {
        Map<String, Object> result = new HashMap<>(4);
        LicenseServer.Answer answer = LicenseServer.syncUserGroup(isTest);
        boolean success = answer.isAccepted();
        String successFlag = success ? "1" : "0";
        String reason = answer.getReason();
        // 记录同步日志及其明细（公共原因：无用户、手机、邮箱）
        long logId = DB.genGlobalLongId();
        // The header row's fid is logId, and the detail row points back to it through ftaskid;
        // success is stored as "1" or "0".
        DB.execute(DBRoute.base,
                "insert into t_lic_licsynclog (fid, fuserid, foptime, foperation, fsuccess, fdescription) values (?, ?, ?, ?, ?, ?)",
                new Object[] {logId, RequestContext.get().getCurrUserId(), new Timestamp(TimeServiceHelper.now().getTime()),
                        OPERATION_SYNC, successFlag, reason});
        DB.execute(DBRoute.base,
                "insert into t_lic_licsynclogdetail (fid, ftaskid, fsuccess, freason, fdescription, foperation) values (?, ?, ?, ?, ?, ?)",
                new Object[] {DB.genGlobalLongId(), logId, successFlag, reason, reason, OPERATION_SYNC});
        // Only failures are written to the application log; both outcomes are recorded in the
        // tables.
        if (!success) {
            logger.info("同步许可失败：" + reason);
        }
        result.put("success", success);
        // endNow is always the string "true", while success is a Boolean and errorMsg carries the
        // server reason even on success.
        result.put("endNow", "true");
        result.put("errorMsg", reason);
        return result;
    }

    @Override
    public void addAssignLogs(List<LicenseAssignLog> logs) {
        // Null or empty input inserts nothing.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(logs.size());
        for (LicenseAssignLog log : logs) {
            // A log without an operation time is stamped with the current service time.
            Timestamp opTime = new Timestamp((log.getOpTime() == null ? TimeServiceHelper.now() : log.getOpTime()).getTime());
            // A null assignee or group id is stored as 0, and status is stored as "1" or "0".
            params.add(new Object[] {DB.genGlobalLongId(), log.getOperatorId(), opTime,
                    log.getAssignUserId() == null ? 0L : log.getAssignUserId(), log.getGroupId() == null ? 0L : log.getGroupId(),
                    String.valueOf(log.getLicenseSource()), String.valueOf(log.getOperate()), log.isStatus() ? "1" : "0",
                    log.getDescription()});
        }
        DB.executeBatch(DBRoute.base, "insert into t_lic_assignlog (fid, fuserid, foptime, fassignuserid, fgroupid, "
                + "flicensesource, foperate, fstatus, fdescription) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
    }
}
