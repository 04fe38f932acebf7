/*
 * Fills the shared ctx for one batch in order: batch flag, then scheme and maps, then a plan
 * calendar built from the scheme's windows, then inventory levels. No match detail is created
 * here.
 */
package kd.scmc.invp.business.step.impl;

import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 分批运算准备：像不分批的步骤一样准备一批的上下文（方案、字段和映射、计划日历、本批范围的库存水位）。
 * The batch writes into the run's match detail, whose id the batch context already holds.
 */
public class InvPlanBatchPrepare extends AbstractInvPlanStep {

    @Override
    public void innerExecute() {
        ctx.setBatchCal(true);
        InvPlanInitContext.initContext(ctx);
        InvPlanScheme scheme = ctx.getScheme();
        PlanCalendar planCalendar = new PlanCalendar(ctx.getPlanOrg());
        // An empty calendar gets no dates, but it is still stored on ctx for later steps.
        if (!planCalendar.isEmpty()) {
            planCalendar.setRequireStartDate(ctx.getPlanDate(), scheme.getDemandOutOfDate());
            planCalendar.setSupplyStartDate(ctx.getPlanDate(), scheme.getSupplyOutOfDate());
            planCalendar.setEndDate(ctx.getPlanDate(), scheme.getPlanOutLook());
        }
        ctx.setPlanCalendar(planCalendar);
        InvPlanHelper.initInvLevel(ctx);
        // The count this step reports is the number of entries in the calculation range.
        processDataCount = ctx.getCalRange().size();
    }
}
