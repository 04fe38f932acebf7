/*
 * Tests the daily average consumption service on a weighted two-range scheme. setUp saves two
 * levels and material issue bills, a match config from level to consumption model, a field mapping
 * from bill to model, a model filtered on bill status "C", and the scheme. run() invokes calc and
 * collects the invp_dac_record values by material number. The tests check the weighted values, the
 * overwrite ("B") versus append ("A") update types, and an outlier rule.
 */
package kd.scmc.invp.business.service;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.dimension;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.invp.OpTestData;

/**
 * Each test starts with a cleared store and one scheme with two weighted date ranges. Only the
 * scheme and materials are kept in fields for the tests.
 */
class DailyAvgConsumptionServiceTest {
    private DynamicObject scheme;
    private DynamicObject m1;
    private DynamicObject m2;

    /**
     * Levels of (org, M1) and (org, M2); audited issue bills 5, 10, 40 and 100 days back for M1 and 3 days back for M2;
     * ranges "1 to 30 days back" weighted 0.6 and "31 to 90 days back" weighted 0.4.
     */
    @BeforeEach
    void setUp() {
        Store.get().clear();
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject dim = dimension("bos_org", "库存组织", "bd_material", "物料");
        m1 = save("bd_material", "number", "M1");
        m2 = save("bd_material", "number", "M2");
        for (DynamicObject m : new DynamicObject[] {m1, m2}) {
            save("invp_invlevel", "number", m.getString("number"), "createorg", org, "dimension", dim,
                    "mainplantype", "A", "bos_org", org, "bd_material", m);
        }
        // M1's 999 bill is 100 days back, outside both ranges, and the status "A" bill of 500
        // fails the model's status filter, so M1 counts only 30 and 30 in range one and 90 in
        // range two.
        bill("C", 5, org, m1, "30");
        bill("C", 10, org, m1, "30");
        bill("C", 40, org, m1, "90");
        bill("C", 100, org, m1, "999");
        bill("A", 2, org, m1, "500");
        bill("C", 3, org, m2, "12");

        DynamicObject match = OpTestData.create("invp_matchmapping_config", "number", "MC", "srcentity", "invp_invlevel",
                "tgtentity", "invp_dac_model");
        // Level field bd_material matches record field material, and bos_org matches bizorg,
        // joined with AND.
        addRow(match, "matchentry", "tgtmatchfieldkey", "material", "srcmatchfieldkey", "bd_material", "matchtype", "A",
                "leftbracket", "", "rightbracket", "", "logic", "AND");
        addRow(match, "matchentry", "tgtmatchfieldkey", "bizorg", "srcmatchfieldkey", "bos_org", "matchtype", "A",
                "leftbracket", "", "rightbracket", "", "logic", "AND");
        SaveServiceHelper.save(new DynamicObject[] {match});
        DynamicObject mapping = OpTestData.create("sbs_billfieldmapping", "number", "BFM", "sourcebill",
                "im_materialreqoutbill", "targetobj", "invp_dac_model");
        // Pairs of target and source columns: material, org, base qty and business date are copied
        // from the bill into the model.
        String[] cols = {"material", "billentry.material", "bizorg", "org", "baseqty", "billentry.baseqty", "billdate", "biztime"};
        for (int i = 0; i < cols.length; i += 2) {
            addRow(mapping, "colsmap", "targetobjcol", cols[i], "sourcebillcol", cols[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        DynamicObject model = OpTestData.create("invp_model_register", "number", "DAC", "businessentity", "invp_dac_model");
        // The filter admits only status "C" bills, which is what drops the 500 on M1.
        addRow(model, "entryentityds", "srcbillds", "im_materialreqoutbill", "billfieldmap", mapping, "filtervalueds",
                "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[\"C\"]}]}");
        SaveServiceHelper.save(new DynamicObject[] {model});

        // Update type "B" keeps one record per level across runs, while "A" adds a new one on each
        // run.
        scheme = OpTestData.create("invp_dailyavgcomsumption", "number", "DS", "createorg", org, "mainplantype", "A",
                "dimension", dim, "matchdimension", match, "consumptionmodel", model, "adjustfactor", BigDecimal.ONE,
                "updatetype", "B");
        scheme.getDynamicObjectCollection("bosorg").addNew().set("fbasedataid", org.getPkValue());
        // Ranges count days back, from begindate to enddate. 30..1 spans 30 days and 90..31 spans
        // 60 days, which become the divisors in the expected values.
        addRow(scheme, "matchentry", "dateselector", 0, "begindate", 30, "enddate", 1, "factor", new BigDecimal("0.6"));
        addRow(scheme, "matchentry", "dateselector", 0, "begindate", 90, "enddate", 31, "factor", new BigDecimal("0.4"));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
    }

    private static void bill(String status, int daysAgo, DynamicObject org, DynamicObject material, String qty) {
        DynamicObject bill = OpTestData.create("im_materialreqoutbill", "billstatus", status, "org", org,
                "biztime", new Date(KDDateUtils.today().getTime() - daysAgo * 86400000L + 3600000L));
        addRow(bill, "billentry", "material", material, "baseqty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /** Runs the service and gives the records' daily consumption by material number (several joined). */
    private Map<String, String> run() {
        DispatchServiceHelper.invokeBizService("scmc", "invp", "DailyAvgConsumptionService", "calc",
                Collections.singletonMap("schemaId", scheme.getPkValue()));
        Map<String, String> records = new TreeMap<>();
        for (DynamicObject r : QueryServiceHelper.query("invp_dac_record", "material.number m,consumeperday,schema,plantype",
                null)) {
            // Every record must point back at this scheme and carry plan type "A".
            assertEquals(scheme.getPkValue(), r.get("schema"));
            assertEquals("A", r.getString("plantype"));
            // Several records of one material are joined with commas, so appended runs show as
            // "1.8,1.8". stripTrailingZeros makes "1.80" compare as "1.8".
            records.merge(r.getString("m"), r.getBigDecimal("consumeperday").stripTrailingZeros().toPlainString(), (a, b) -> a + "," + b);
        }
        return records;
    }

    @Test
    void savesOneWeightedRecordPerLevelAndOverwritesOrAppends() {
        // M1: 60 x 0.6 / 30 + 90 x 0.4 / 60; M2: 12 x 0.6 / 30
        Map<String, String> expected = Map.of("M1", "1.8", "M2", "0.24");
        assertEquals(expected, run());
        // A second run with "B" must not add records.
        assertEquals(expected, run());

        scheme.set("updatetype", "A");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // Switching to "A" makes the third run add one record per level next to the existing one.
        assertEquals(Map.of("M1", "1.8,1.8", "M2", "0.24,0.24"), run());
    }

    @Test
    void exceptionRuleDropsAnOutlier() {
        // M1's rows average 50: the 90 lies more than 50% above it
        addRow(scheme, "exceptionentry", "overpercent", new BigDecimal("50"));
        // The limit is 75, so only 30 and 30 remain in range one and range two is empty: 60 x 0.6
        // / 30 gives 1.2. M2 has a single bill and stays 0.24.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        assertEquals(Map.of("M1", "1.2", "M2", "0.24"), run());
    }
}
