/*
 * Mutable record of one calculation step's outcome. AbstractInvPlanStep.execute sets its result,
 * detail message, processed count and start and end times.
 */
package kd.scmc.invp.business.pojo;

import java.util.Date;

/**
 * 计算步骤执行结果
 */
public class InvPlanStepResult {
    // 步骤结果，见 InvPlanLogConstants.STEP_RESULT_*
    private String stepResult;
    // 明细信息
    private String detailMsg;
    // 处理数据量
    private int dataCount;
    /**
     * Set just before the step body runs. endTime is set after the detail message is assembled.
     */
    private Date startTime;
    private Date endTime;

    public String getStepResult() {
        return stepResult;
    }

    public void setStepResult(String stepResult) {
        this.stepResult = stepResult;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public void setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
