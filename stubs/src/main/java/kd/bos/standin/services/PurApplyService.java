// Stand-in for the purchase application's requisition service: sets the purchase defaults it is given data for.
package kd.bos.standin.services;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurApplyService {
    /** Gives each requisition without a currency that of its org's latest stored requisition that has one. */
    public List<DynamicObject> batchSetPRDefValue(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            if (bill.getDynamicObject("currency") == null && org != null) {
                DynamicObjectCollection latest = QueryServiceHelper.query("pm_purapplybill", "currency", new QFilter("org", "=",
                    org.getPkValue()).and("currency", "is not null", null).toArray(), "createtime desc", 1);
                bill.set("currency", latest.isEmpty() ? null : latest.get(0).get("currency"));
            }
        }
        return bills;
    }
}
