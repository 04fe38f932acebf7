/*
 * Immutable holder of the parameters for automatically pushing plan suggestions to a target bill,
 * set once in the constructor.
 */
package kd.scmc.invp.business.pojo;

/**
 * 输出单据参数：计划建议自动下推的目标单据、转换规则、过滤条件和目标单据状态
 */
public class OutPutParam {
    private final boolean autoPut;
    private final String targetEntityNum;
    private final String filterJson;
    private final String botpId;
    private final String targetStatus;

    public OutPutParam(boolean autoPut, String targetEntityNum, String filterJson, String botpId, String targetStatus) {
        this.autoPut = autoPut;
        this.targetEntityNum = targetEntityNum;
        this.filterJson = filterJson;
        this.botpId = botpId;
        this.targetStatus = targetStatus;
    }
}
