/*
 * Tests the level update service on a calc rule config, checking both what it writes to the levels
 * and the InvpLevelUpdateResult it returns. maxMinRule wires a query rule into the enabled query
 * scheme to fill daily consumption from bills, then formula rows derive min and max from that
 * factor. The tests check the written values and the fail reason when max ends below min, a
 * disabled query scheme aborting the run, and a periodic level's order period and target days.
 * Helpers return unsaved or saved rows as noted, so callers must save what they change.
 */
package kd.scmc.invp.business.service;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.dimension;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.invp.OpTestData;
import kd.scmc.invp.business.step.InvpLevelUpdateResult;

class InvLevelUpdateServiceTest {
    private DynamicObject org;
    private DynamicObject dim;
    private DynamicObject querySchema;

    @BeforeEach
    void setUp() {
        Store.get().clear();
        org = save("bos_org", "number", "O1");
        dim = dimension("bos_org", "库存组织", "bd_material", "物料");
        // Enabled as "1". The disabled-scheme test flips it to "0" after building the rule.
        querySchema = save("invp_queryschema", "number", "QS1", "enable", "1");
    }

    private static DynamicObject factor(String field, String planType) {
        // The factor's number is the field name it binds to, for the given plan type.
        DynamicObject factor = OpTestData.create("invp_levelfactor", "number", field, "enable", true);
        addRow(factor, "entryentity", "relentity", "invp_invlevel", "plantype", planType, "relfieldkey", field);
        SaveServiceHelper.save(new DynamicObject[] {factor});
        return factor;
    }

    /**
     * values are name/value pairs set after the fixed fields, so "bd_material", m1, "min", 1 links
     * M1 with min 1.
     */
    private DynamicObject level(String number, String planType, Object... values) {
        DynamicObject level = OpTestData.create("invp_invlevel", "number", number, "status", "C", "createorg", org,
                "dimension", dim, "mainplantype", planType, "bos_org", org);
        for (int i = 0; i < values.length; i += 2) {
            level.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {level});
        return level;
    }

    private DynamicObject calcRule(String planType) {
        // Returned unsaved, so callers add their rows and save it themselves.
        return OpTestData.create("invp_calrulecfg", "number", "CR1", "createorg", org, "plantype", planType,
                "dimension", dim);
    }

    private static void bill(String status, int daysAgo, DynamicObject org, DynamicObject material, String qty) {
        DynamicObject bill = OpTestData.create("im_materialreqoutbill", "billstatus", status, "org", org,
                "biztime", new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        addRow(bill, "billentry", "material", material, "baseqty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    private static InvpLevelUpdateResult run(DynamicObject rule) {
        return (InvpLevelUpdateResult) DispatchServiceHelper.invokeBizService("scmc", "invp", "InvLevelUpdateService",
                "execute", Collections.singletonMap("schemaId", rule.getPkValue()));
    }

    private static String formula(String exp) {
        // The same text serves as expression and description.
        return "{\"expression\":\"" + exp + "\",\"exprDesc\":\"" + exp + "\"}";
    }

    /** A query scheme fills the daily use from the newest audited bill; formulas derive min and max from it. */
    private DynamicObject maxMinRule() {
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        level("L1", "B", "bd_material", m1, "min", BigDecimal.ONE);
        level("L2", "B", "bd_material", m2, "min", BigDecimal.ONE);
        bill("C", 9, org, m1, "4");
        bill("C", 2, org, m1, "10");
        bill("A", 1, org, m1, "500");
        bill("C", 1, save("bos_org", "number", "O2"), m1, "700");
        bill("C", 3, org, m2, "2");

        // Reads billentry.baseqty from status "C" bills only.
        DynamicObject rule = OpTestData.create("invp_queryrule", "number", "QR1", "enable", "1",
                "srcentity", "im_materialreqoutbill", "srcfieldkey", "billentry.baseqty", "srcfilterjson_tag",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[\"C\"]}]}}");
        addRow(rule, "matchentry", "ldmatchfieldkey", "bd_material", "srcmatchfieldkey", "billentry.material", "matchtype", "A");
        // The level's bos_org must equal the bill's org, which excludes the O2 bill.
        addRow(rule, "levelentity", "levelkey", "bos_org", "levelsrckey", "org");
        // Sorted newest first by biztime, so the first match supplies the value.
        addRow(rule, "orderentry", "orderfieldkey", "biztime", "order", "desc");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        addRow(querySchema, "entryentity", "queryrule", rule, "nextstep", "A");
        SaveServiceHelper.save(new DynamicObject[] {querySchema});

        DynamicObject daily = factor("dailyconsume", "B");
        // Formula token that stands for the daily consumption factor, built from its pk between
        // two "a" characters.
        String d = "a" + daily.getPkValue() + "a";
        DynamicObject cfg = calcRule("B");
        // caltype "B" fills the factor from the query scheme. The rows below use caltype "A"
        // formulas and list the daily factor in levelfactors as their input.
        addRow(cfg, "calcruleentry", "levelfactor", daily, "caltype", "B", "queryscheme", querySchema);
        // min is daily x 5: 50 for L1 and 10 for L2.
        addRow(cfg, "calcruleentry", "levelfactor", factor("min", "B"), "caltype", "A",
                "calcrulejson_tag", formula(d + " * 5")).getDynamicObjectCollection("levelfactors").addNew()
                .set("fbasedataid", daily.getPkValue());
        // max is ROUND(daily x 8 - 10): 70 for L1, but 6 for L2, which is below its new min of 10.
        addRow(cfg, "calcruleentry", "levelfactor", factor("max", "B"), "caltype", "A",
                "calcrulejson_tag", formula("ROUND(" + d + " * 2^3 - 10, 0)")).getDynamicObjectCollection("levelfactors")
                .addNew().set("fbasedataid", daily.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        return cfg;
    }

    private static DynamicObject reload(String number) {
        return BusinessDataServiceHelper.loadSingle("invp_invlevel",
                new kd.bos.orm.query.QFilter("number", "=", number).toArray());
    }

    @Test
    void updatesLevelFieldsAndReportsMaxBelowMin() {
        InvpLevelUpdateResult result = run(maxMinRule());

        DynamicObject l1 = reload("L1");
        assertEquals(0, new BigDecimal("10").compareTo(l1.getBigDecimal("dailyconsume")));
        assertEquals(0, new BigDecimal("50").compareTo(l1.getBigDecimal("min")));
        assertEquals(0, new BigDecimal("70").compareTo(l1.getBigDecimal("max")));
        DynamicObject l2 = reload("L2");
        // Both levels are counted. Only L2 fails, with the message naming 6 and 10.
        assertEquals(2, result.getTotal());
        assertEquals(Collections.singleton(l2.getPkValue()), result.getFailReason().keySet());
        assertEquals("L2：计算后的最大库存6小于最小库存10。", result.getFailReason().get(l2.getPkValue()));
        // L2 keeps its original min of 1, so its computed values were not written.
        assertEquals(0, BigDecimal.ONE.compareTo(l2.getBigDecimal("min")));
    }

    @Test
    void disabledQuerySchemeStopsTheRun() {
        DynamicObject cfg = maxMinRule();
        querySchema.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {querySchema});

        KDBizException e = assertThrows(KDBizException.class, () -> run(cfg));
        // The run aborts with a message naming the scheme number, and L1's min stays 1.
        assertEquals("取数方案（编码为：QS1）已被禁用，请检查。", e.getMessage());
        assertEquals(0, BigDecimal.ONE.compareTo(reload("L1").getBigDecimal("min")));
    }

    @Test
    void recomputesOrderPeriodAndTargetDaysOfPeriodicLevels() {
        // Plan type "D" level with safeinvdays 3 and leadtime 2. Days 1 to 7 are then all attached
        // as supply days of type "A".
        DynamicObject level = OpTestData.create("invp_invlevel", "number", "L3", "status", "C", "createorg", org,
                "dimension", dim, "mainplantype", "D", "supplytype", "A", "safeinvdays", 3, "leadtime", 2);
        for (int day = 1; day <= 7; day++) {
            level.getDynamicObjectCollection("supplyday").addNew()
                    .set("fbasedataid", save("invp_supplyday", "value", day, "supplytype", "A").getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {level});
        // A config with no calc rows, yet the run still updates the one "D" level, giving
        // orderperiod 1 and tgtinvdays 6.
        DynamicObject cfg = calcRule("D");
        SaveServiceHelper.save(new DynamicObject[] {cfg});

        assertEquals(1, run(cfg).getTotal());
        DynamicObject l3 = reload("L3");
        assertEquals(1, l3.getInt("orderperiod"));
        assertEquals(6, l3.getInt("tgtinvdays"));
    }
}
