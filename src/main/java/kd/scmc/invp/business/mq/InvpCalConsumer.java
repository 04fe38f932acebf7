/*
 * Runs one batch of an inventory plan calculation per queue message. The message carries calNum
 * and batchKey, and the batch parameters are read from the invPlanCalc distributed cache under
 * batchKey, then passed to InvPlanHelper.doCalcByOneBatch. Whatever the outcome, the run's
 * running-batch count is reduced for calNum.
 */
package kd.scmc.invp.business.mq;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLogHelper;

/**
 * 库存计划分批运算消费者（队列 kd.scmc.invp.invpcal_queue）：从缓存 "invPlanCalc" 读取一批的参数并运算，
 * 这一批结束时（成功或失败）减少运行中的批次数。A batch that throws ends the run FAIL.
 */
public class InvpCalConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(InvpCalConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId) {
        Map<String, Object> msgParam = SerializationUtils.fromJsonString(message.toString(), Map.class);
        String calNum = (String) msgParam.get("calNum");
        try {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
            // The batch parameters must already be in the cache under this key when the message
            // arrives.
            String batchParam = cache.get((String) msgParam.get("batchKey"));
            Map<String, Object> params = SerializationUtils.fromJsonString(batchParam, Map.class);
            InvPlanHelper.doCalcByOneBatch(params);
        } catch (Throwable e) {
            logger.error(e);
            InvpLogHelper.setPlanLogStatus(calNum, InvPlanLogConstants.STATUS_FAIL);
        } finally {
            // Because this is in finally, every message that reaches the try reduces the
            // running-batch count by exactly one.
            InvpLogHelper.finishRunningBatch(calNum);
        }
    }
}
