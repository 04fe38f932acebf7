/*
 * Runs a daily-average-consumption scheme and then a calc rule scheme for one org through
 * schedule(), and checks what each one writes. The org gets quickInit presets, then a periodic
 * level for M1 with seven supply days, one issue bill of 30, a mapping from level to consumption
 * model, and a consumption scheme. The first run must yield a consumeperday of 1, and the second
 * must update the level's orderperiod and tgtinvdays.
 */
package kd.scmc.invp.task;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.quickInit;
import static kd.scmc.invp.OpTestData.save;
import static kd.scmc.invp.OpTestData.schedule;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Example;
import kd.bos.standin.Store;

/** Schedule schemes run by the scheduler through InvpScheduleTask, on the org's presets (the plan scheme: InvpInitModelHelperTest). */
class InvpScheduleTaskTest {

    @Test
    void runsDacAndCalcRuleSchemesThroughTheirServices() {
        Store.get().clear();
        DynamicObject org = save("bos_org", "number", "O1");
        quickInit(org, "A", "D");
        // A periodic level, supplied every day: 30 issued 5 days back.
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject level = create("invp_invlevel", "number", "L1", "status", "C", "createorg", org, "dimension",
            Example.DIMENSION, "mainplantype", "D", "bos_org", org, "bd_material", material, "supplytype", "A",
            "safeinvdays", 3, "leadtime", 2);
        // Seven invp_supplyday records, with values 1 to 7 and supply type A, all attached to the
        // level.
        for (int day = 1; day <= 7; day++) {
            level.getDynamicObjectCollection("supplyday").addNew()
                .set("fbasedataid", save("invp_supplyday", "value", day, "supplytype", "A").getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {level});
        DynamicObject bill = create("im_materialreqoutbill", "billstatus", "C", "org", org,
            "biztime", new Date(KDDateUtils.today().getTime() - 5 * 86400000L + 3600000L));
        addRow(bill, "billentry", "material", material, "baseqty", 30);
        SaveServiceHelper.save(new DynamicObject[] {bill});

        // Maps the level's bd_material to the model's material and bos_org to bizorg, with
        // matchtype A, joined with AND and with no brackets.
        DynamicObject match = create("invp_matchmapping_config", "srcentity", "invp_invlevel", "tgtentity", "invp_dac_model");
        addRow(match, "matchentry", "tgtmatchfieldkey", "material", "srcmatchfieldkey", "bd_material", "matchtype", "A",
            "leftbracket", "", "rightbracket", "", "logic", "AND");
        addRow(match, "matchentry", "tgtmatchfieldkey", "bizorg", "srcmatchfieldkey", "bos_org", "matchtype", "A",
            "leftbracket", "", "rightbracket", "", "logic", "AND");
        SaveServiceHelper.save(new DynamicObject[] {match});
        DynamicObject dac = create("invp_dailyavgcomsumption", "createorg", org, "mainplantype", "D", "dimension",
            Example.DIMENSION, "matchdimension", match, "consumptionmodel", QueryServiceHelper.queryOne("invp_model_register",
                "id", new QFilter("businessentity", "=", "invp_dac_model").toArray()).get("id"),
            "adjustfactor", BigDecimal.ONE, "updatetype", "B");
        dac.getDynamicObjectCollection("bosorg").addNew().set("fbasedataid", org.getPkValue());
        // A single window from 30 days back to 1 day back, with factor 1; the 30 issued inside it
        // over 30 days matches the expected consumeperday of 1.
        addRow(dac, "matchentry", "dateselector", 0, "begindate", 30, "enddate", 1, "factor", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {dac});

        schedule(org, "invp_dailyavgcomsumption", dac);
        assertEquals(0, BigDecimal.ONE.compareTo(QueryServiceHelper.queryOne("invp_dac_record", "consumeperday", null)
            .getBigDecimal("consumeperday")));
        // No calc rule is created here after the store was cleared, so the single one queried
        // comes from quickInit.
        schedule(org, "invp_calrulecfg", QueryServiceHelper.queryOne("invp_calrulecfg", "id", null).get("id"));
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(level.getPkValue(), "invp_invlevel");
        assertEquals(1, updated.getInt("orderperiod"));
        // orderperiod is 1 with a supply day on every value; 6 equals safeinvdays 3 plus leadtime
        // 2 plus orderperiod 1.
        assertEquals(6, updated.getInt("tgtinvdays"));
    }
}
