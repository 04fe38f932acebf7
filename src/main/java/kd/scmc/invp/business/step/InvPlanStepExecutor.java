/*
 * Runs one inventory plan calculation for a scheme, plan org and plan date. execute checks a
 * limit, generates a calculation number, saves a plan log with one entry per algorithm step, and
 * passes the run to a pool thread. That thread builds an InvPlanContext and takes the step path in
 * one of two ways. It either runs every log entry in order, or it runs the non-batched steps first
 * and then splits the calculation range into batches. The batch parameters are cached and
 * published to a message queue, and the thread polls a shared status until the batches finish,
 * fail or time out. Progress rate, plan status and running batch count are kept through
 * InvpLogHelper, keyed by calculation number. executeOneBatch runs one batch's list of log
 * entries: the first through the batch prepare step, the rest through their configured
 * implementation classes.
 */
package kd.scmc.invp.business.step;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.InvPlanStepResult;
import kd.scmc.invp.business.pojo.WarnConfig;
import kd.scmc.invp.business.step.impl.InvPlanBatchPrepare;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLogHelper;
import kd.scmc.invp.common.util.InvpLimitControlUtils;

public class InvPlanStepExecutor {

    private Long     schemeId;
    private Long     planOrgId;
    private Date     planDate;
    /**
     * Timeout in seconds for the batch polling loop, compared as outTime * 1000L milliseconds;
     * 3600 means one hour.
     */
    private int      outTime   = 3600;
    /**
     * Copied into the context and into every batch's parameters.
     */
    private boolean  debugMode = false;

    private Log      logger    = LogFactory.getLog(getClass());

    /**
     * 默认1小时超时时间
     */
    public InvPlanStepExecutor() {
        super();
    }

    public InvPlanStepExecutor(Long schemeId, Long planOrgId, Date planDate, int outTime, boolean debugMode) {
        this.schemeId = schemeId;
        this.planOrgId = planOrgId;
        this.planDate = planDate;
        this.outTime = outTime;
        this.debugMode = debugMode;
    }

    /**
     * Returns the new plan log id as soon as the work is queued; the calculation itself goes on in
     * another thread, so its progress can only be read through the log and the status helpers.
     */
    public Long execute() {
        // Runs before any log is created or number generated.
        InvpLimitControlUtils.limitCheck();

        String calculateNum = genCalculateNum();
        Long invPlanLogId = createInvPlanLog(calculateNum);
        asyncExecute(invPlanLogId, calculateNum);
        return invPlanLogId;
    }

    /**
     * logIds must begin with the batch prepare entry; buildBatchLog adds that entry first in each
     * batch. rate is this batch's share of overall progress.
     */
    public void executeOneBatch(InvPlanContext ctx, List<Long> logIds, int rate) {
        QFilter filter = new QFilter("entryentity.id", "in", logIds);
        // Aliases the step class field as calstep.algoimpletcalss, so executeStep reads these rows
        // the same way it reads entries of a loaded plan log.
        DynamicObjectCollection calSteps = QueryServiceHelper.query(InvPlanLogConstants.INVP_INVPLAN_LOG,
            "entryentity.id id,entryentity.calstep.algoimpletcalss calstep.algoimpletcalss", filter.toArray());
        Map<Long, DynamicObject> calStepMap = calSteps.stream()
            .collect(Collectors.toMap(calStep -> calStep.getLong("id"), calStep -> calStep));
        // 先执行第一步
        Long prepareId = logIds.get(0);
        InvPlanStepResult stepResult = executeBatchPrepareStep(prepareId, ctx);
        // If preparation fails, no step of this batch runs and no progress is added.
        if (isStepFail(stepResult)) {
            return;
        }
        // Because the argument is a Long, this is remove(Object): it removes the prepare id and
        // changes the caller's list.
        logIds.remove(prepareId);
        // Spreads the batch rate evenly and keeps the remainder. Example: rate 78 with 4 step
        // entries gives stepRate 19, and 78 - 76 = 2 is added at the end.
        int stepRate = rate / logIds.size();
        rate = rate - (stepRate * logIds.size());
        for (Long logId : logIds) {
            DynamicObject stepInfo = calStepMap.get(logId);
            stepResult = executeStep(stepInfo, ctx);
            if (isStepFail(stepResult)) {
                break;
            }
            InvpLogHelper.updateLogRate(ctx.getCalcNum(), stepRate, ctx.getLogId());
        }
        // Runs whether the loop finished or broke on a failed step, so the remainder is always
        // added.
        InvpLogHelper.updateLogRate(ctx.getCalcNum(), rate, ctx.getLogId());

    }

    /**
     * Always runs InvPlanBatchPrepare, whatever class the prepare entry carries. A thrown error
     * becomes an error result and sets the plan status to FAIL. The entry log is updated in both
     * cases.
     */
    private InvPlanStepResult executeBatchPrepareStep(Long prepareId, InvPlanContext ctx) {
        IInvPlanStep prepareStep = new InvPlanBatchPrepare();
        InvPlanStepResult stepResult = new InvPlanStepResult();
        try {
            stepResult = prepareStep.execute(ctx);
        } catch (Throwable e) {
            stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
            stepResult.setDetailMsg(InvPlanHelper.getExceptionMessage(e));
            InvpLogHelper.setPlanLogStatus(ctx.getCalcNum(), InvPlanLogConstants.STATUS_FAIL);
        }

        InvpLogHelper.updateInvPlanEntryLog(prepareId, stepResult);
        return stepResult;
    }

    /**
     * The body runs on the SCMC default pool. Everything it needs comes from the fields and the
     * log saved by createInvPlanLog.
     */
    private void asyncExecute(Long invPlanLogId, String calNum) {
        SCMCThread defaultThreadPool = SCMCThread.getDefault();
        defaultThreadPool.execute(() -> {
            long startTime = System.currentTimeMillis();

            logger.info("库存计划异步执行开始....");
            InvPlanContext ctx = buildContext();
            DynamicObject invPlanLog = getPlanLogInfo(invPlanLogId);
            DynamicObject algoScheme = getAlgoSchemeInfo();
            ctx.setLogId(invPlanLogId);
            ctx.setCalcNum(calNum);

            logger.error("本次计划运算编码为：" + calNum);

            // The algorithm plan's batchcal flag chooses the path below and must match how
            // createInvPlanLog chose which entries to save.
            boolean batchCal = algoScheme.getBoolean("batchcal");
            ctx.setBatchCal(batchCal);
            ctx.setDebugMode(debugMode);

            // Stored in the context and released in the finally block whatever the outcome. The
            // key depends only on tenant and plan org.
            DLock lock = getDLock();
            ctx.setLock(lock);

            // Status must be RUNNING before any step runs. doInvPlanCal and the batch polling loop
            // only turn RUNNING into SUCCESS, and a failing step replaces it with FAIL.
            InvpLogHelper.setPlanLogStatus(calNum, InvPlanLogConstants.STATUS_RUNNING);
            // 初始化每个计算步骤的进度
            InvpLogHelper.initLogRate(calNum);
            try {

                if (batchCal) {// 批计算
                    doInvPlanByBatch(invPlanLog, algoScheme, ctx);
                } else {
                    doInvPlanCal(invPlanLog, ctx);
                }

                // 监控水位 消息提醒
                sendWarnMessage(ctx);

            } finally {
                // The order of the cleanup is: release the lock, finalize the main log, clear the
                // per-run state, then drop empty match result groups.
                lock.unlock();
                // 更新计划主日志
                InvpLogHelper.processLogInfo(invPlanLog, calNum);
                // 清理执行线程信息
                InvpLogHelper.clear(calNum);
                // 删除空的供需明细组
                ctx.getMatchResultHelper().deleteEmptyMatchResult(ctx.getMatchDetailId());

                // Metrics are wrapped on their own so a failure here is only logged and cannot
                // escape the finally block.
                try {
                    long costTime = System.currentTimeMillis() - startTime;
                    Map<String, String> metrics = new HashMap<>();
                    metrics.put("cost", String.valueOf(costTime));
                    metrics.put("calnum", calNum);
                    long matchResultCount = ctx.getMatchResultHelper().getMatchResultCount(ctx.getMatchDetailId());
                    metrics.put("dataCount", String.valueOf(matchResultCount));
                    BizMetricsServiceHelper.bizMetrics("invp_invplancal", new Date(), metrics, 1.0);
                } catch (Exception e) {
                    logger.error("库存计划运算指标记录失败", e);
                }

            }

        });
    }

    /**
     * 监控水位消息发送
     */
    private void sendWarnMessage(InvPlanContext ctx) {

        // The whole method is guarded, so a warning failure is logged and does not affect the
        // calculation result.
        try {
            InvPlanScheme scheme = ctx.getScheme();
            if (scheme == null) {
                return;
            }
            List<WarnConfig> warnConfigs = scheme.getWarnConfigs();
            // A scheme with no warn configs sends nothing.
            if (warnConfigs == null) {
                return;
            }

            String schemeName = scheme.getName();
            String schemeNumber = scheme.getNumber();
            String calcNum = ctx.getCalcNum();
            Map<Long, StringBuilder> messageMap = new HashMap<>(16);
            for (WarnConfig warnConfig : warnConfigs) {
                String levelFactorField = warnConfig.getLevelFactorField();
                String warnCondition = warnConfig.getWarnCondition();
                String levelFactorName = warnConfig.getLevelFactorName();

                // Same shape as the key the steps flag. Example: calc number N, field f and
                // condition B give N_f_B.
                String warnKey = calcNum + "_" + levelFactorField + "_" + warnCondition;

                // The key is released as soon as it is found, before any message is built.
                if (InvPlanHelper.warnMessageExist(warnKey)) {
                    InvPlanHelper.releaseWarnMessage(warnKey);
                    // 发送监控水位提醒
                    Set<Long> receiveUserIds = warnConfig.getReceiveUserIds();
                    for (Long receiveUserId : receiveUserIds) {
                        String warnMessage = "";
                        // Condition B uses the above-level text; every other condition uses the
                        // below-level text.
                        if ("B".equals(warnCondition)) {
                            warnMessage = ResManager.loadKDString("库存计划方案（{0}{1}）中部分物料的可用量高于{2}，详见《供需匹配明细》，计划运算编号{3}。",
                                "INVP-D-008748", "scmc-invp-form", new Object[] {schemeNumber, schemeName, levelFactorName, calcNum});
                        } else {
                            warnMessage = ResManager.loadKDString("库存计划方案（{0}{1}）中部分物料的可用量低于{2}，详见《供需匹配明细》，计划运算编号{3}。",
                                "INVP-D-400874", "scmc-invp-form", new Object[] {schemeNumber, schemeName, levelFactorName, calcNum});
                        }
                        // Groups lines per receiver, so a user named in two triggered configs gets
                        // one message with two newline-separated lines.
                        messageMap.computeIfAbsent(receiveUserId, k -> new StringBuilder(100)).append(warnMessage).append("\n");
                    }
                }
            }

            if (!messageMap.isEmpty()) {

                // One MessageInfo per receiving user, all sent in one batch call.
                List<MessageInfo> messages = new ArrayList<>(1);

                for (Map.Entry<Long, StringBuilder> messageEntry : messageMap.entrySet()) {
                    Long userId = messageEntry.getKey();
                    StringBuilder message = messageEntry.getValue();

                    MessageInfo messageInfo = buildMessageInfo(ctx.getMatchDetailId(), userId, message.toString());
                    messages.add(messageInfo);

                }
                MessageCenterServiceHelper.batchSendMessages(messages);
            }

        } catch (Exception e) {
            logger.error("预警发送失败", e);
        }
    }

    /**
     * Builds a single-user warning message whose link opens the match detail form for this run.
     */
    private static MessageInfo buildMessageInfo(Long matchDetailId, Long userId, String message) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(ResManager.getLocaleString("“监控水位”预警消息", "INVP-P-465376", "scmc-invp-form"));

        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);

        messageInfo.setMessageContent(new LocaleString(message));
        messageInfo.setUserIds(userIds);

        messageInfo.setSenderName(ResManager.loadKDString("系统发送", "SendInvBillMsgOpAction_0", "bos-ext-scmc"));
        messageInfo.setTag(ResManager.loadKDString("库存计划", "InvPlanStepExecutor_0", "scmc-invp-form"));
        messageInfo.setType("warning");
        messageInfo.setSource(ResManager.loadKDString("库存计划", "InvPlanStepExecutor_0", "scmc-invp-form"));

        String clientUrl = UrlService.getDomainContextUrl();

        // Example: a domain URL D and match detail id 123 give
        // D/index.html?formId=invp_match_detail&pkId=123&type=base.
        String url = String.format("%s/index.html?formId=%s&pkId=%d&type=base", clientUrl, "invp_match_detail", matchDetailId);
        messageInfo.setContentUrl(url);
        return messageInfo;
    }

    /**
     * 批分计算
     *
     * @param invPlanLog
     * @param algoScheme
     * @param ctx
     */
    private void doInvPlanByBatch(DynamicObject invPlanLog, DynamicObject algoScheme, InvPlanContext ctx) {
        // 不分批的步骤先执行，剩下的分批执行
        DynamicObjectCollection logEntries = invPlanLog.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
        String calcNum = ctx.getCalcNum();
        // The first phase shares 20 percent by integer division. Example: 3 entries get 6 each, 18
        // in total.
        int rate = 20 / logEntries.size();
        // 不分批执行的步骤
        for (int i = 0; i < logEntries.size(); i++) {
            DynamicObject logEntry = logEntries.get(i);
            InvPlanStepResult stepResult = executeStep(logEntry, ctx);
            // executeStep has already set the plan status to FAIL on error, and that status
            // decides what happens below.
            if (isStepFail(stepResult)) {
                break;
            }
            InvpLogHelper.updateLogRate(calcNum, rate, ctx.getLogId());
        }
        String calStatus = InvpLogHelper.getPlanLogStatus(calcNum);
        if (InvPlanLogConstants.STATUS_RUNNING.equals(calStatus)) { // 还是执行中状态则分批执行
            // 把剩下的计算步骤按每批多少个计算范围来分批执行
            Map<Integer, List<Long>> log2BatchMap = buildBatchLog(invPlanLog, algoScheme, ctx);
            Map<Integer, Map<String, Map<String, Object>>> batchRangeMap =
                getSplitRangeMap(algoScheme.getInt("batchsize"), ctx.getCalRange());
            InvpLogHelper.initRunningBatchNum(calcNum, log2BatchMap.size());
            // The batch phase shares 78 percent. Example: 3 batches get 26 each, which
            // executeOneBatch then divides among its steps.
            rate = 78 / log2BatchMap.size();
            // 每批参数放入缓存，再发消息通知执行线程
            for (Map.Entry<Integer, List<Long>> batchEntry : log2BatchMap.entrySet()) {
                Integer batch = batchEntry.getKey();
                List<Long> logIds = batchEntry.getValue();
                Map<String, Object> params = buildBatchParam(ctx);
                params.put("logentries", logIds);
                params.put("calRange", batchRangeMap.get(batch));
                params.put("rate", rate);
                // Example: calc number N and batch 2 give key N-batch2; only this key travels in
                // the message.
                String batchKey = calcNum + "-batch" + batch;
                // Cached before publishing, so the parameters exist when the message is consumed.
                cacheBatchParam(params, batchKey);
                Map<String, Object> msgParam = new HashMap<>(3);
                msgParam.put("batchKey", batchKey);
                msgParam.put("calNum", calcNum);
                msgParam.put("consumerSign", "InvpCalConsumer");// 消费者标识
                // 从缓存读取参数和日志步骤开始执行
                sendInvpCalMsg(msgParam);
            }
            // All ranges now live only in the cache, split per batch.
            ctx.getCalRange().clear();
            long startTime = System.currentTimeMillis();
            try {
                while (true) {
                    // Checks every 2 seconds. A non-running status is tested first, so a failure
                    // or stop ends the wait at once.
                    Thread.sleep(2000); // 2秒的时间轮询查看是否计算运算完成
                    int runningBatchNum = InvpLogHelper.getRunningBatchNum(calcNum);
                    String planLogStatus = InvpLogHelper.getPlanLogStatus(calcNum);
                    if (!InvPlanLogConstants.STATUS_RUNNING.equals(planLogStatus)) {
                        break;
                    }

                    // A running count of zero or less, with the status still RUNNING, marks the
                    // whole run successful.
                    if (runningBatchNum <= 0) {
                        InvpLogHelper.setPlanLogStatus(calcNum, InvPlanLogConstants.STATUS_SUCCESS);
                        break;
                    }
                    long endTime = System.currentTimeMillis();
                    // Past outTime seconds, the run is marked FAIL even though batches may still
                    // be working.
                    if ((endTime - startTime) > outTime * 1000L) {
                        InvpLogHelper.setPlanLogStatus(calcNum, InvPlanLogConstants.STATUS_FAIL);
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // On interrupt the wait ends and the status is left as it was.
                logger.error(e);
            }
        } else {
            // The first phase stopped the run, so the log is finalized here; asyncExecute's
            // finally block processes it again.
            InvpLogHelper.processLogInfo(invPlanLog, calcNum);
        }
    }

    /**
     * 参数放到缓存
     *
     * @param params
     * @param batchKey
     */
    private void cacheBatchParam(Map<String, Object> params, String batchKey) {
        // Parameters are stored as JSON in the invPlanCalc region and expire after 8 hours.
        DistributeSessionlessCache sessionLessCache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        sessionLessCache.put(batchKey, SerializationUtils.toJsonString(params), 8, TimeUnit.HOURS);
    }

    private void sendInvpCalMsg(Map<String, Object> params) {
        // A publisher is created for each message and closed even if publishing throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("scmc", "kd.scmc.invp.invpcal_queue");
        try {
            pub.publish(SerializationUtils.toJsonString(params));
        } finally {
            pub.close();
        }
    }

    /**
     * Holds only serializable values: planDate is formatted as text and the ranges are added by
     * the caller. The rate, log entries and ranges are added per batch.
     */
    private Map<String, Object> buildBatchParam(InvPlanContext ctx) {
        Map<String, Object> params = new HashMap<>(7);
        params.put("schemeId", schemeId);
        params.put("planOrgId", planOrgId);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        params.put("planDate", fmt.format(planDate));
        params.put("calNum", ctx.getCalcNum());
        params.put("matchDetailId", ctx.getMatchDetailId());
        params.put("logId", ctx.getLogId());
        params.put("debugMode", ctx.isDebugMode());
        return params;
    }

    /**
     * Puts the range entries into consecutive groups of batchSize in the map's iteration order.
     * Example: 5 ranges with size 2 give batches {1: a,b}, {2: c,d}, {3: e}. This matches
     * getBatch, which gives 3.
     */
    private Map<Integer, Map<String, Map<String, Object>>> getSplitRangeMap(int batchSize,
        Map<String, Map<String, Object>> calRange) {
        Map<Integer, Map<String, Map<String, Object>>> batchRangeMap = new HashMap<>(16);
        int count = 0;
        int batch = 1;
        for (Map.Entry<String, Map<String, Object>> calEntry : calRange.entrySet()) {
            count++;
            // A group is only created when an entry arrives, so an exact multiple of batchSize
            // leaves no empty trailing batch.
            batchRangeMap.putIfAbsent(batch, new HashMap<>(16));
            batchRangeMap.get(batch).put(calEntry.getKey(), calEntry.getValue());
            if (count == batchSize) {
                count = 0;
                batch++;
            }
        }
        return batchRangeMap;
    }

    private Map<Integer, List<Long>> buildBatchLog(DynamicObject invPlanLog, DynamicObject algoScheme, InvPlanContext ctx) {
        // Reloaded so the save below keeps the results the non-batched steps wrote to their entries.
        invPlanLog = getPlanLogInfo((Long) invPlanLog.getPkValue());
        List<DynamicObject> calSteps = new ArrayList<>();
        DynamicObjectCollection algoEntries = algoScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject algoEntry : algoEntries) {
            DynamicObject algorithm = algoEntry.getDynamicObject("algorithm");
            String algoType = algorithm.getString("algotype");
            // Only algorithms whose type is not 1 are repeated in every batch.
            if ("1".equals(algoType)) {// 不分批的步骤已执行，跳过
                continue;
            }
            calSteps.add(algorithm);
        }
        int batch = getBatch(algoScheme.getInt("batchsize"), ctx.getCalRange().size());
        DynamicObjectCollection logEntries = invPlanLog.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
        // Keeps batches in order 1 to n, which is the order messages are published.
        Map<Integer, List<Long>> log2BatchMap = new LinkedHashMap<>();
        for (int i = 1; i <= batch; i++) {
            String batchName = InvPlanHelper.loadKDString("第{0}批运算准备", "InvPlanStepExecutor_4", i);
            // Each batch starts with a prepare entry with step id 0; executeOneBatch runs it as
            // InvPlanBatchPrepare, whatever step id it carries.
            long logEntryId = addLogEntry(logEntries, batchName, 0);
            log2BatchMap.putIfAbsent(i, new ArrayList<>());
            log2BatchMap.get(i).add(logEntryId);
            batchName = InvPlanHelper.loadKDString("第{0}批运算-", "InvPlanStepExecutor_3", i);
            for (DynamicObject stepInfo : calSteps) {
                logEntryId = addLogEntry(logEntries, batchName + stepInfo.getString("name"), stepInfo.getLong("id"));
                log2BatchMap.get(i).add(logEntryId);
            }
        }
        // Persists the new entries so executeOneBatch's query by entry id finds them.
        SaveServiceHelper.save(new DynamicObject[] {invPlanLog});
        return log2BatchMap;
    }

    /**
     * Appends an entry with an id generated up front, so the id is known before saving. stepseq
     * and seq are its 1-based position; a third entry gets 3.
     */
    private long addLogEntry(DynamicObjectCollection logEntries, String stepName, long stepId) {
        DynamicObject logEntry = logEntries.addNew();
        long id = DB.genGlobalLongId();
        logEntry.set("id", id);
        logEntry.set(InvPlanLogConstants.CAL_STEP, stepId);
        logEntry.set("stepseq", logEntries.size());
        logEntry.set("seq", logEntries.size());
        logEntry.set("stepname", stepName);
        return id;
    }

    /**
     * Ceiling division. Example: 10 ranges with size 4 give 2, plus 1 for the remainder, so 3.
     */
    private int getBatch(int batchSize, int totalSize) {
        int batch = totalSize / batchSize;
        if ((totalSize % batchSize) > 0) {
            batch++;
        }
        return batch;
    }

    /**
     * A user stop counts as a failure here, so either one halts the step loops.
     */
    private boolean isStepFail(InvPlanStepResult stepResult) {
        String stepStatus = stepResult.getStepResult();
        return InvPlanLogConstants.STEP_RESULT_ERROR.equals(stepStatus) || InvPlanLogConstants.STEP_RESULT_USER_STOP.equals(stepStatus);
    }

    /**
     * 步骤全部完成才算成功
     *
     * @param invPlanLog
     * @param ctx
     */
    private void doInvPlanCal(DynamicObject invPlanLog, InvPlanContext ctx) {
        String calNum = invPlanLog.getString(InvPlanLogConstants.CAL_NUM);
        DynamicObjectCollection logEntries = invPlanLog.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
        // Integer share per entry. Example: 3 entries add 33 each, 99 in total.
        int rate = 100 / logEntries.size();
        for (int i = 0; i < logEntries.size(); i++) {
            DynamicObject logEntry = logEntries.get(i);
            InvPlanStepResult stepResult = executeStep(logEntry, ctx);
            if (isStepFail(stepResult)) {
                break;
            }
            InvpLogHelper.updateLogRate(calNum, rate, ctx.getLogId());
        }
        String planLogStatus = InvpLogHelper.getPlanLogStatus(calNum);
        // Only RUNNING is promoted; a FAIL set by a step is kept.
        if (planLogStatus.equals(InvPlanLogConstants.STATUS_RUNNING)) {
            InvpLogHelper.setPlanLogStatus(calNum, InvPlanLogConstants.STATUS_SUCCESS);
        }
    }

    private DLock getDLock() {
        String tenantId = RequestContext.get().getTenantId();
        StringBuilder lockDescription = new StringBuilder();
        lockDescription.append(InvPlanHelper.loadKDString("库存计划", "InvPlanStepExecutor_0"));
        lockDescription.append("-").append(planOrgId);
        // Key is tenant-invplan-planOrgId, so runs for the same tenant and org share one lock
        // whatever their scheme.
        return DLock.create(tenantId + "-invplan-" + planOrgId, lockDescription.toString());
    }

    private InvPlanContext buildContext() {
        InvPlanContext ctx = new InvPlanContext();
        ctx.setSchemeId(schemeId);
        ctx.setPlanOrg(planOrgId);
        ctx.setPlanDate(planDate);
        return ctx;
    }

    private DynamicObject getPlanLogInfo(Long invPlanLogId) {
        return BusinessDataServiceHelper.loadSingle(invPlanLogId, InvPlanLogConstants.INVP_INVPLAN_LOG);
    }

    /**
     * Goes from the scheme to its algorithm plan id, then loads only the listed plan fields
     * through the cache.
     */
    private DynamicObject getAlgoSchemeInfo() {
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("invp_scheme", "algorithmplan.id", filter.toArray());
        long algoSchemeId = scheme.getLong("algorithmplan.id");
        String selector =
            "batchcal,batchsize,entryentity.algorithm,entryentity.algorithm.algoimpletcalss,entryentity.algorithm.algotype,entryentity.isbatchcal";
        return BusinessDataServiceHelper.loadSingleFromCache(algoSchemeId, "invp_algoconfig", selector);
    }

    /**
     * 处理每一个计算步骤
     *
     * @param calStepInfo
     * @param ctx
     */
    private InvPlanStepResult executeStep(DynamicObject calStepInfo, InvPlanContext ctx) {
        // If the class resolves to null, this default result is what gets returned and logged.
        InvPlanStepResult stepResult = new InvPlanStepResult();
        long logEntryId = calStepInfo.getLong("id");
        try {
            String implClass = calStepInfo.getString("calstep.algoimpletcalss");
            // An empty class name and a failed lookup both become KDBizException, and the outer
            // catch turns them into an error result.
            if (StringUtils.isEmpty(implClass)) {
                throw new KDBizException(InvPlanHelper.loadKDString("算法节点为空，请检查算法方案配置。", "InvPlanStepExecutor_1"));
            }
            Class<IInvPlanStep> implClazz;
            try {
                implClazz = TypesContainer.getOrRegister(implClass);
            } catch (Exception e) {
                throw new KDBizException(InvPlanHelper.loadKDString("未找到“{0}”算法实现类，请检查算法注册配置。", "InvPlanStepExecutor_2", implClass));
            }
            if (implClazz != null) {
                // Steps are created through their no-argument constructor, one new instance per
                // call.
                IInvPlanStep step = implClazz.newInstance();
                stepResult = step.execute(ctx);
            }
        } catch (Throwable e) {
            logger.error(e);
            // The entry shows a generic message; the real cause is only in the logger.
            stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
            stepResult.setDetailMsg(InvPlanHelper.loadKDString("出现未知异常，请与管理员联系。", "InvpCommonMsg"));
            // Marks the whole run failed, which stops the loops and the batch polling.
            InvpLogHelper.setPlanLogStatus(ctx.getCalcNum(), InvPlanLogConstants.STATUS_FAIL);
        }
        // Runs after success or failure alike, so every attempted entry records its result.
        InvpLogHelper.updateInvPlanEntryLog(logEntryId, stepResult);
        return stepResult;
    }

    /**
     * Saves the main log with its initial entries and returns the saved id.
     */
    public Long createInvPlanLog(String calculateNum) {
        DynamicObject calcLogInfo = BusinessDataServiceHelper.newDynamicObject(InvPlanLogConstants.INVP_INVPLAN_LOG);
        calcLogInfo.set(InvPlanLogConstants.PLAN_ORG, planOrgId);
        calcLogInfo.set(InvPlanLogConstants.SCHEME, schemeId);
        String planType = getPlanType();
        calcLogInfo.set("plantype", planType);
        calcLogInfo.set(InvPlanLogConstants.CAL_NUM, calculateNum);
        calcLogInfo.set(InvPlanLogConstants.STATUS, InvPlanLogConstants.STEP_RESULT_FINISH);
        calcLogInfo.set(InvPlanLogConstants.START_TIME, TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        calcLogInfo.set(InvPlanLogConstants.EXECUTOR, requestContext.getCurrUserId());

        QFilter filter = new QFilter("id", "=", schemeId);
        // Rows come in the algorithm plan's entry order, one row per algorithm, each carrying the
        // plan's batchcal flag.
        DynamicObjectCollection stepCol = QueryServiceHelper.query(this.getClass().getName(), "invp_scheme",
            "algorithmplan.batchcal batchcal,algorithmplan.entryentity.algorithm.id id,algorithmplan.entryentity.algorithm.name name,algorithmplan.entryentity.algorithm.algotype algotype ",
            filter.toArray(), "algorithmplan.entryentity.seq");

        DynamicObjectCollection logEntries = calcLogInfo.getDynamicObjectCollection(InvPlanLogConstants.ENTRY_ENTITY);
        for (DynamicObject stepInfo : stepCol) {
            // For a batched plan, only type 1 steps are logged here; buildBatchLog adds the others
            // for each batch later.
            if (stepInfo.getBoolean("batchcal")) {
                if ("1".equals(stepInfo.getString("algotype"))) {
                    addLogEntry(logEntries, stepInfo.getString("name"), stepInfo.getLong("id"));
                }
            } else {
                addLogEntry(logEntries, stepInfo.getString("name"), stepInfo.getLong("id"));
            }
        }
        Object[] logArr = SaveServiceHelper.save(new DynamicObject[] {calcLogInfo});
        return ((DynamicObject)logArr[0]).getLong("id");
    }

    private String getPlanType() {
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObject scheme = QueryServiceHelper.queryOne("invp_scheme", "mainplantype", filter.toArray());
        return scheme.getString("mainplantype");
    }

    private String genCalculateNum() {
        ORM orm = ORM.create();
        // The calculation number is an ORM-generated long id, an underscore, and the current
        // account id.
        return orm.genLongId(InvPlanLogConstants.INVP_INVPLAN_LOG) + "_" + RequestContext.get().getAccountId();
    }
}
