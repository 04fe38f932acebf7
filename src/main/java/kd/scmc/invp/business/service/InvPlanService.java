/*
 * Entry point that passes the run parameters to InvPlanHelper.doInvPlan and returns its result.
 */
package kd.scmc.invp.business.service;

import java.util.Map;

import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 库存计划运算服务（scmc.invp.InvPlanService）：启动一次运算，返回运算日志id，运算在后台继续
 */
public class InvPlanService {

    public Long doInvPlan(Map<String, Object> param) {
        return InvPlanHelper.doInvPlan(param);
    }
}
