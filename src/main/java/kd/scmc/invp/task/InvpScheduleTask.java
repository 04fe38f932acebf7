/*
 * Scheduler entry point that passes the schemeId job parameter, uncast and possibly null, to
 * InvpScheduleTaskHelper.executeSchemeById.
 */
package kd.scmc.invp.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.scmc.invp.common.helper.InvpScheduleTaskHelper;

/**
 * 库存计划调度任务: the scheduler calls it with the schedule scheme's id under "schemeId".
 */
public class InvpScheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        InvpScheduleTaskHelper.executeSchemeById(params.get("schemeId"));
    }
}
