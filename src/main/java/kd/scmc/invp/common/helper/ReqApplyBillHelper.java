package kd.scmc.invp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购申请单助手类
 */
public class ReqApplyBillHelper {

    /**
     * 采购申请单默认逻辑，在转换带出采购默认值和币别之后执行；单据保持转换后的值
     */
    public static void calDefaultReqApplyLogical(List<DynamicObject> bills) {
    }
}
