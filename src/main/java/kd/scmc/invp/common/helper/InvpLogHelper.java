/*
 * Tracks a plan run in two places: status, progress and the count of still-running batches live in
 * a distributed cache under the calculation number plus a suffix, while progress, step results and
 * the final status are written to the log tables by direct SQL. Cache entries are created by the
 * set and init methods, changed by updateLogRate and finishRunningBatch, read by processLogInfo
 * and removed by clear. The synchronized static methods lock the class, so their read-then-put
 * sequences are serialized within one JVM only, not across nodes sharing the cache.
 */
package kd.scmc.invp.common.helper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.invp.business.pojo.InvPlanStepResult;
import kd.scmc.invp.common.consts.InvPlanLogConstants;

/**
 * 库存计划运算日志助手：运算状态、进度和运行中批次数按计算编号存放在共享缓存 "invPlanCalc" 中，
 * 步骤结果、进度和最终状态写入运算日志。
 */
public class InvpLogHelper {

    /**
     * Suffixes appended to the calculation number, giving three separate cache keys per run, all
     * removed together by clear.
     */
    private static final String STATUS_KEY = "-status";
    private static final String RATE_KEY = "-rate";
    private static final String BATCH_KEY = "-runningbatch";

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
    }

    /**
     * Sends the SQL to the database that holds the plan log entity, as named by its metadata route
     * key.
     */
    private static DBRoute getRoute() {
        return DBRoute.of(MetadataServiceHelper.getDataEntityType(InvPlanLogConstants.INVP_INVPLAN_LOG).getDBRouteKey());
    }

    public static void setPlanLogStatus(String calcNum, String status) {
        // Every put in this class sets an eight-hour expiry; a key not rewritten in that time
        // disappears and reads of it return null.
        getCache().put(calcNum + STATUS_KEY, status, 8, TimeUnit.HOURS);
    }

    public static String getPlanLogStatus(String calcNum) {
        return getCache().get(calcNum + STATUS_KEY);
    }

    public static void initLogRate(String calcNum) {
        getCache().put(calcNum + RATE_KEY, "0", 8, TimeUnit.HOURS);
    }

    /**
     * Adds to the run's progress and writes it to the log header.
     */
    public static synchronized void updateLogRate(String calcNum, int addRate, Long logId) {
        // Progress accumulates rather than being set: with 40 cached and addRate 15, both the
        // cache and FPROGRESS become 55; a missing key counts as 0.
        int rate = getRate(calcNum) + addRate;
        getCache().put(calcNum + RATE_KEY, String.valueOf(rate), 8, TimeUnit.HOURS);
        DB.execute(getRoute(), "UPDATE T_INVP_INVPLAN_LOG SET FPROGRESS = ? WHERE FID = ?", new Object[] {rate, logId});
    }

    private static int getRate(String calcNum) {
        String rate = getCache().get(calcNum + RATE_KEY);
        // An absent key, whether expired, cleared or never initialised, reads as 0.
        return rate == null ? 0 : Integer.parseInt(rate);
    }

    /**
     * Writes one step's result to its log entry.
     */
    public static void updateInvPlanEntryLog(Long logEntryId, InvPlanStepResult stepResult) {
        // All five step columns are overwritten at once, so a null message or count clears any
        // earlier value on that entry.
        DB.execute(getRoute(),
            "UPDATE T_INVP_INVPLAN_LOGENTRY SET FSTEPRESULT = ?, FDETAILMSG = ?, FDATACOUNT = ?, FSTEPSTARTTIME = ?, FSTEPENDTIME = ? WHERE FENTRYID = ?",
            new Object[] {stepResult.getStepResult(), stepResult.getDetailMsg(), stepResult.getDataCount(),
                toTimestamp(stepResult.getStartTime()), toTimestamp(stepResult.getEndTime()), logEntryId});
    }

    private static Timestamp toTimestamp(Date date) {
        // Null dates stay null, leaving the start or end column of an unfinished step empty.
        return date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Writes the final status, progress (100 on success) and end time to the log header.
     */
    public static void processLogInfo(DynamicObject invPlanLog, String calcNum) {
        // Must run before clear, because it reads the status and progress keys that clear removes.
        String status = getPlanLogStatus(calcNum);
        // A success status forces progress to 100 whatever was accumulated; otherwise the cached
        // value is kept, for example 55 for a run that stopped midway.
        int rate = InvPlanLogConstants.STATUS_SUCCESS.equals(status) ? 100 : getRate(calcNum);
        // A status missing from the cache is written as failed; the end time comes from the server
        // time service.
        DB.execute(getRoute(), "UPDATE T_INVP_INVPLAN_LOG SET FSTATUS = ?, FPROGRESS = ?, FENDTIME = ? WHERE FID = ?",
            new Object[] {status == null ? InvPlanLogConstants.STATUS_FAIL : status, rate,
                new Timestamp(TimeServiceHelper.now().getTime()), invPlanLog.getPkValue()});
    }

    /**
     * After this, getRate and getRunningBatchNum report 0 and finishRunningBatch does nothing for
     * the run.
     */
    public static void clear(String calcNum) {
        getCache().remove(calcNum + STATUS_KEY);
        getCache().remove(calcNum + RATE_KEY);
        getCache().remove(calcNum + BATCH_KEY);
    }

    public static void initRunningBatchNum(String calcNum, int batchNum) {
        getCache().put(calcNum + BATCH_KEY, String.valueOf(batchNum), 8, TimeUnit.HOURS);
    }

    /**
     * One batch has ended; a run already cleared keeps no count.
     */
    public static synchronized void finishRunningBatch(String calcNum) {
        String batchNum = getCache().get(calcNum + BATCH_KEY);
        if (batchNum != null) {
            // Example: a run initialised with 3 batches reads 2 after the first finish.
            getCache().put(calcNum + BATCH_KEY, String.valueOf(Integer.parseInt(batchNum) - 1), 8, TimeUnit.HOURS);
        }
    }

    public static int getRunningBatchNum(String calcNum) {
        String batchNum = getCache().get(calcNum + BATCH_KEY);
        // Returns 0 both when every batch has finished and when the key is gone, so callers cannot
        // tell those cases apart.
        return batchNum == null ? 0 : Integer.parseInt(batchNum);
    }
}
