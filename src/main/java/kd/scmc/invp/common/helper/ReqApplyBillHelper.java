package kd.scmc.invp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购申请单助手类
 */
public class ReqApplyBillHelper {

    /**
     * Runs the requisitions' default logic after the conversion has filled the purchase defaults and
     * the currency. Its name and its one caller (calDefaultValue) show no more than that: no field it
     * reads or writes, no rule. So it leaves the bills as the conversion made them.
     */
    public static void calDefaultReqApplyLogical(List<DynamicObject> bills) {
        // Nothing more is shown by the name or the caller; see the comment above.
    }
}
