/*
 * Checks the field-mapping hook used when converting invp_plan_advice to pm_purapplybill: a bill
 * with no currency takes the currency of another bill of the same org, first from its batch mates
 * and otherwise from stored bills. save() stores an object with only a number; bill() builds an
 * unsaved purchase-apply bill.
 */
package kd.scmc.invp.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

class CalDefaultValueTest {
    private static DynamicObject save(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static DynamicObject bill(DynamicObject org, DynamicObject currency) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
        bill.set("org", org);
        bill.set("currency", currency);
        return bill;
    }

    @Test
    void aBillWithoutCurrencyTakesTheCurrencyOfTheSameOrgsBill() {
        // Cleared so that no bill stored by an earlier test can supply a currency.
        Store.get().clear();
        DynamicObject org = save("bos_org", "O1");
        DynamicObject cny = save("bd_currency", "CNY");
        DynamicObject priced = bill(org, cny);
        DynamicObject bare = bill(org, null);

        // Neither bill is stored, so bare can only get CNY from priced in the same list; the
        // number check below shows the whole currency object is set, not only its pk.
        AbstractConvertPlugIn.afterFieldMapping("invp_plan_advice", "pm_purapplybill", List.of(priced, bare));

        assertEquals(cny.getPkValue(), bare.getDynamicObject("currency").getPkValue());
        assertEquals("CNY", bare.getString("currency.number"));

        DynamicObject older = bill(org, save("bd_currency", "USD"));
        older.set("createtime", new Date(System.currentTimeMillis() - 86400000L));
        // Stored are a USD bill of O1 back-dated a day, a CNY bill of O1 that is not back-dated,
        // and a currency-less bill of O2; the expected CNY shows the newer O1 bill wins and the
        // other org plays no part.
        SaveServiceHelper.save(new DynamicObject[] {older, bill(org, cny), bill(save("bos_org", "O2"), null)});
        DynamicObject lone = bill(org, null);
        AbstractConvertPlugIn.afterFieldMapping("invp_plan_advice", "pm_purapplybill", List.of(lone));
        assertEquals("CNY", lone.getString("currency.number"));
    }
}
