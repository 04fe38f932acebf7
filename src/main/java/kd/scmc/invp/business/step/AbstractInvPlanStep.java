/*
 * Template for calculation steps. execute stores the context, runs the subclass's innerExecute,
 * then fills the step result with its status, messages, count and timing. Subclasses report
 * through stepResult, the two message builders and processDataCount.
 */
package kd.scmc.invp.business.step;

import java.util.Date;

import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanStepResult;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvpLogHelper;

/**
 * 计算步骤基类：保存上下文，执行 innerExecute，填写步骤结果。 A step sets STEP_RESULT_ERROR on
 * stepResult to fail; the run then ends FAIL. Error text alone does not fail the step.
 */
public abstract class AbstractInvPlanStep implements IInvPlanStep {

    protected InvPlanContext ctx;
    protected InvPlanStepResult stepResult;
    /**
     * These builders are not cleared by execute, so reusing one instance carries messages over.
     * Use a new step instance per run.
     */
    protected StringBuilder errorMsgBuilder = new StringBuilder();
    protected StringBuilder infoMsgBuilder = new StringBuilder();
    protected int processDataCount = 0;

    @Override
    public InvPlanStepResult execute(InvPlanContext ctx) {
        this.ctx = ctx;
        this.stepResult = new InvPlanStepResult();
        stepResult.setStartTime(new Date());
        innerExecute();
        // A subclass that sets no result is recorded as FINISH.
        if (stepResult.getStepResult() == null) {
            stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_FINISH);
        }
        // 明细信息：先提示信息，再错误信息
        StringBuilder detail = new StringBuilder(infoMsgBuilder);
        if (errorMsgBuilder.length() > 0) {
            // The newline is added only when both info and error text exist.
            detail.append(detail.length() > 0 ? "\n" : "").append(errorMsgBuilder);
        }
        stepResult.setDetailMsg(detail.toString());
        stepResult.setDataCount(processDataCount);
        stepResult.setEndTime(new Date());
        // Marking the run FAIL happens here, after timing is recorded, and only for the error
        // result.
        if (InvPlanLogConstants.STEP_RESULT_ERROR.equals(stepResult.getStepResult())) {
            InvpLogHelper.setPlanLogStatus(ctx.getCalcNum(), InvPlanLogConstants.STATUS_FAIL);
        }
        return stepResult;
    }

    public abstract void innerExecute();
}
