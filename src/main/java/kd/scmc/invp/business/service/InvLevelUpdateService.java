/*
 * Runs one inventory level update scheme: it loads the scheme and delegates the calculation to
 * InvpLevelUpdateSchemeHelper.levelUpdateCalc.
 */
package kd.scmc.invp.business.service;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.invp.business.step.InvpLevelUpdateResult;
import kd.scmc.invp.common.helper.InvpLevelUpdateSchemeHelper;

/**
 * 库存水位更新方案服务（调度任务按方案类型 invp_calrulecfg 调用）
 */
public class InvLevelUpdateService {

    /**
     * @param param {"schemaId": 水位更新方案ID}
     */
    public InvpLevelUpdateResult execute(Map<String, Object> param) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(param.get("schemaId"), "invp_calrulecfg");
        // A new empty list is passed as the second argument, and the helper's result is returned
        // unchanged.
        return InvpLevelUpdateSchemeHelper.levelUpdateCalc(scheme, new ArrayList<>());
    }
}
