/*
 * Runs after field mapping in a bill conversion: it gathers the target bills of the main entity
 * type and sends them in one batch to the pm app's PurApplyService batchSetPRDefValue. The
 * returned bills are then used to fill any currency that is still empty on the targets, matched by
 * organization. The same bill objects are then passed to
 * ReqApplyBillHelper.calDefaultReqApplyLogical, so that step already sees the currencies filled
 * here.
 */
package kd.scmc.invp.formplugin.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.invp.common.helper.ReqApplyBillHelper;

public class calDefaultValue extends AbstractConvertPlugIn {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = getTgtMainType().toString();
        // Only entities of the target main type are handled; entries stored under other keys in
        // the set are left as they are.
        ExtendedDataEntity[] dataEntities = entitySet.FindByEntityKey(tgtMainType);
        List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            billList.add(bill);
        }

        // The service result is cast to a list of bills, and setBillCurrency reads org and
        // currency from each returned item.
        List<DynamicObject> billWithCurrencyList = (List<DynamicObject>) DispatchServiceHelper.invokeBizService(
                "scmc",
                "pm",
                "PurApplyService",
                "batchSetPRDefValue",
                new Object[]{billList}
        );

        setBillCurrency(dataEntities, billWithCurrencyList);

        e.setTargetExtDataEntitySet(entitySet);

        ReqApplyBillHelper.calDefaultReqApplyLogical(billList);
    }

    /**
     * For each target bill with no currency, scans the returned list in order and stops at the
     * first bill whose org primary key equals the target's. If that first match has no currency,
     * the target stays empty and later matches are not tried. Bills that already have a currency
     * are never changed.
     */
    private void setBillCurrency(ExtendedDataEntity[] dataEntities, List<DynamicObject> billWithCurrencyList) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject currency = bill.getDynamicObject("currency");
            if (Objects.isNull(currency)) {
                // 币种为空时，取同组织的第一张返回单据的币种
                Object botpOrgId = bill.getDynamicObject("org").getPkValue();
                for (DynamicObject billWithCurrency : billWithCurrencyList) {
                    Object billCurrencyOrgId = billWithCurrency.getDynamicObject("org").getPkValue();
                    if (botpOrgId.equals(billCurrencyOrgId)) {
                        if (billWithCurrency.getDynamicObject("currency") != null) {
                            Object currencyId = billWithCurrency.getDynamicObject("currency").getPkValue();
                            // Sets the currency by its primary key value rather than by the whole
                            // object.
                            bill.set("currency", currencyId);
                        }
                        break;
                    }
                }
            }
        }
    }
}
