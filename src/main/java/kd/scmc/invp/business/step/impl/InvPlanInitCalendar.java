/*
 * Sets up the plan organization's planning calendar in ctx. checkCalender asks the mpdm
 * ICalendarService for the org's calendar ids; if none come back, it records an error and fails
 * the step. In batch calculation it returns without building a calendar. Otherwise a non-empty
 * PlanCalendar gets its demand start, supply start and end dates from the plan date and the
 * scheme's offsets, and the calendar is stored in ctx even when empty.
 */
package kd.scmc.invp.business.step.impl;

import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

public class InvPlanInitCalendar extends AbstractInvPlanStep {

	@Override
	public void innerExecute() {
		initCalendar();
	}
	
	/**
	 * 初始化计划组织的日历，请求日到计划视界之间的时间范围
	 */
	private void initCalendar() {
		InvPlanScheme scheme = ctx.getScheme();
		Long planOrg = ctx.getPlanOrg();
		// The calendar check runs before the batch check, so a missing calendar fails the step in
		// batch mode too.
		if (!checkCalender(planOrg)) {
			return;
		}
		if (ctx.getBatchCal()) {//批量计算
			return;// 批量计算时不在此初始化日历
		}
		PlanCalendar planCalendar = new PlanCalendar(planOrg);
		if (!planCalendar.isEmpty()) {//日历不等空
			planCalendar.setRequireStartDate(ctx.getPlanDate(), scheme.getDemandOutOfDate());
			planCalendar.setSupplyStartDate(ctx.getPlanDate(), scheme.getSupplyOutOfDate());
			planCalendar.setEndDate(ctx.getPlanDate(), scheme.getPlanOutLook());
		}
		processDataCount = 1;
		ctx.setPlanCalendar(planCalendar);
	}
	
	@SuppressWarnings("unchecked")
	private boolean checkCalender(Long planOrg) {
		Set<Long> calendarIds = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
				"getCalendarIdSet", new Object[] { planOrg, "A", "B" });
		if (calendarIds == null || calendarIds.isEmpty()) {
			String planOrgInfo = InvPlanHelper.getPlanOrgInfo(planOrg);
			errorMsgBuilder.append(InvPlanHelper.loadKDString("计划组织“{0}”未设置可用的计划日历。",
					"InvPlanInitCalendar_0", planOrgInfo)).append("\n");
		}
		// Any text already in errorMsgBuilder, not only the message above, makes this check fail.
		if (errorMsgBuilder.length() > 0) {
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
			return false;
		}
		return true;
	}

}
