/*
 * Recalculates daily average consumption for one scheme: it loads the scheme, collects its
 * inventory level ids and hands both to DacModelHelper.calc.
 */
package kd.scmc.invp.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.invp.common.helper.DacModelHelper;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 日均消耗量计算服务（调度任务按方案类型 invp_dailyavgcomsumption 调用）
 */
public class DailyAvgConsumptionService {

    /**
     * @param param {"schemaId": 日均消耗量方案ID}
     */
    public void calc(Map<String, Object> param) {
        // The key is spelled schemaId, and the caller must use that spelling.
        Object schemeId = param.get("schemaId");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "invp_dailyavgcomsumption");
        // The scheme id from the parameters is passed on as received.
        DacModelHelper.calc(schemeId, ModelFilterHelper.getInvLevelIds(scheme));
    }
}
