package kd.scmc.invp.business;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.invp.OpTestData;

/**
 * Plan runs through the service InvPlanService on one org: a calendar, levels, stock in real
 * balance and sales-order demand, read through the demand and supply models.
 */
class InvPlanServiceTest {
    private static final String[] STEPS = {"InvPlanInitContext", "InvPlanInitCalendar", "InvPlanGetMatRange",
        "InvPlanGetDemandData", "InvPlanGetSupplyData", "InvPlanCalcPurDemand", "InvPlanStorePlanAdvise"};
    private final Date planDate = day(0);
    private DynamicObject org;
    private DynamicObject dim;
    private DynamicObject receiver;

    @BeforeEach
    void setUp() {
        Store.get().clear();
        org = save("bos_org", "number", "O1", "name", "组织1");
        receiver = save("bos_user", "number", "U1");
        dim = OpTestData.dimension("bos_org", "库存组织", "bd_material", "物料");
        DynamicObject calendar = create("mpdm_calendar", "number", "CAL", "org", org);
        for (int i = -30; i <= 90; i++) {
            addRow(calendar, "workdateentry", "workdate", day(i), "datetype", 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {calendar});
    }

    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    /** A material with a level of the plan type, stock and one sales-order demand on day 5. */
    private DynamicObject material(String number, String planType, int stock, int demand, Object... levelValues) {
        DynamicObject material = save("bd_material", "number", number, "createorg", org);
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {material});
        DynamicObject level = create("invp_invlevel", "number", "L-" + number, "status", "C", "createorg", org,
            "dimension", dim, "mainplantype", planType, "bos_org", org, "bd_material", material, "leadtime", 2);
        for (int i = 0; i < levelValues.length; i += 2) {
            level.set((String) levelValues[i], levelValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {level});
        save("im_inv_realbalance", "org", org, "material", material, "baseqty", stock, "createtime", planDate);
        DynamicObject order = create("sm_salorder", "billno", "SO-" + number, "org", org);
        addRow(order, "billentry", "material", material, "baseqty", demand, "deliverydate", day(5));
        SaveServiceHelper.save(new DynamicObject[] {order});
        return material;
    }

    /** A field mapping; a source starting with "=" is a formula (the source entity's key gives it as text). */
    private static DynamicObject mapping(String source, String target, String... targetAndSource) {
        DynamicObject mapping = create("sbs_billfieldmapping", "sourcebill", source, "targetobj", target);
        for (int i = 0; i < targetAndSource.length; i += 2) {
            String from = targetAndSource[i + 1];
            addRow(mapping, "colsmap", "targetobjcol", targetAndSource[i], from.startsWith("=") ? "formula_tag" : "sourcebillcol",
                from.startsWith("=") ? "{\"expression\":\"" + from.substring(1) + "\"}" : from);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return mapping;
    }

    /** A model with one data source per source and field mapping pair. */
    private static DynamicObject model(String outField, DynamicObject outMap, Object... sourceAndMap) {
        DynamicObject model = create("invp_model_register", outField, outMap);
        for (int i = 0; i < sourceAndMap.length; i += 2) {
            addRow(model, "entryentityds", "srcbillds", sourceAndMap[i], "billfieldmap", sourceAndMap[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
        return model;
    }

    private static DynamicObject matchConfig(String target, String... sourceAndTarget) {
        DynamicObject config = create("invp_matchmapping_config", "srcentity", "invp_demand_model", "tgtentity", target);
        for (int i = 0; i < sourceAndTarget.length; i += 2) {
            addRow(config, "matchentry", "srcmatchfieldkey", sourceAndTarget[i], "tgtmatchfieldkey", sourceAndTarget[i + 1], "matchtype", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {config});
        return config;
    }

    /** A scheme of the plan type over the org, with every step and a warning below the level's min. */
    private DynamicObject scheme(String planType) {
        DynamicObject algoConfig = create("invp_algoconfig", "number", "AC");
        for (String step : STEPS) {
            DynamicObject register = save("invp_algoregister", "name", step, "algotype", "1",
                "algoimpletcalss", "kd.scmc.invp.business.step.impl." + step);
            addRow(algoConfig, "entryentity", "algorithm", register);
        }
        SaveServiceHelper.save(new DynamicObject[] {algoConfig});
        DynamicObject demandModel = model("outputresult", mapping("invp_demand_model", "invp_plan_advice",
                "entryentity.material", "materiel"),
            "sm_salorder", mapping("sm_salorder", "invp_demand_model", "billno", "billno", "billid", "id",
                "billentryid", "billentry.id", "srcbill", "=sm_salorder", "demanddate", "billentry.deliverydate",
                "org", "org", "materiel", "billentry.material", "qty", "billentry.baseqty"));
        // Plan advices of earlier runs are supply too, read through the same mapping as new ones.
        DynamicObject adviceMap = mapping("invp_plan_advice", "invp_supply_model", "billno", "billno", "billid", "id",
            "srcbill", "=invp_plan_advice", "supplydate", "entryentity.date", "invorg", "org",
            "materiel", "entryentity.material", "baseqty", "entryentity.qty");
        DynamicObject supplyModel = model("outputmappingsupply", adviceMap, "invp_plan_advice", adviceMap,
            "im_inv_realbalance", mapping("im_inv_realbalance", "invp_supply_model", "billentryid", "id",
                "srcbill", "=im_inv_realbalance", "supplydate", "createtime", "invorg", "org", "materiel", "material",
                "baseqty", "baseqty"));
        DynamicObject policy = create("msplan_supplypolicy", "number", "SP");
        addRow(policy, "entryentity", "supplyorg", org, "priority", 1);
        SaveServiceHelper.save(new DynamicObject[] {policy});
        DynamicObject factor = create("invp_levelfactor", "number", "F-min", "name", "最低库存", "enable", true);
        addRow(factor, "entryentity", "relentity", "invp_invlevel", "plantype", planType, "relfieldkey", "min");
        SaveServiceHelper.save(new DynamicObject[] {factor});

        DynamicObject scheme = create("invp_scheme", "number", "S-" + planType, "name", "方案", "createorg", org,
            "mainplantype", planType, "dimension", dim, "algorithmplan", algoConfig, "planoutlook", 60,
            "outofdate", 1, "scoutofdate", 1, "demandmodel", demandModel, "supplymodel", supplyModel,
            "suptodemmapping", matchConfig("invp_supply_model", "materiel", "materiel"),
            "demtolevelmapping", matchConfig("invp_invlevel", "org", "bos_org", "materiel", "bd_material"),
            "autoauditplanadv", true);
        addRow(scheme, "orgparamentry", "entrydemandorg", org, "entrysupplypolicy", policy);
        addRow(scheme, "demandparamentry", "indemcal", true, "demandsrc", "sm_salorder");
        addRow(scheme, "supparamentry", "insupcal", true, "supplydatasrc", "im_inv_realbalance");
        addRow(scheme, "supparamentry", "insupcal", true, "supplydatasrc", "invp_plan_advice");
        addRow(scheme, "supadjustentry", "entitytype", "im_inv_realbalance", "adjuststrategy", "C", "supallowdelaytime", 30);
        addRow(scheme, "supadjustentry", "entitytype", "invp_plan_advice", "adjuststrategy", "B");
        DynamicObject warn = addRow(scheme, "warnparamentry", "levelfactor", factor, "warncondition", "A");
        warn.getDynamicObjectCollection("receiveuser").addNew().set("fbasedataid", receiver);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    private Long start(DynamicObject scheme, DynamicObject planOrg) {
        Map<String, Object> param = new HashMap<>();
        param.put("planOrg", planOrg.getPkValue());
        param.put("planDate", planDate);
        param.put("schemeId", scheme.getPkValue());
        return (Long) DispatchServiceHelper.invokeBizService("scmc", "invp", "InvPlanService", "doInvPlan", param);
    }

    /** The run's log once it has left the running status. */
    private static DynamicObject finished(Long logId) throws InterruptedException {
        for (int i = 0; i < 300 && "A".equals(QueryServiceHelper.queryOne("invp_invplan_log", "status",
            new QFilter("id", "=", logId).toArray()).getString("status")); i++) {
            Thread.sleep(100);
        }
        return BusinessDataServiceHelper.loadSingle(logId, "invp_invplan_log");
    }

    /** The match-detail rows of the run, in sequence: supply qty, demand qty, original demand qty, supply bill no. */
    private static List<String> matchRows(DynamicObject log) {
        DynamicObject detail = QueryServiceHelper.queryOne("invp_match_detail", "id",
            new QFilter("plancalnum", "=", log.getString("calcnum")).toArray());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("invp_match_detail", "entryentity.supplyqty q,entryentity.demandqty d,"
                + "entryentity.srcdemandqty s,entryentity.supplybillno n", new QFilter("id", "=", detail.getPkValue()).toArray(),
            "entryentity.seq")) {
            rows.add(row.getBigDecimal("q").intValue() + "/" + row.getBigDecimal("d").intValue() + "/"
                + row.getBigDecimal("s").intValue() + "/" + row.getString("n").trim());
        }
        return rows;
    }

    private static List<DynamicObject> advices(DynamicObject log) {
        List<DynamicObject> advices = new ArrayList<>();
        for (DynamicObject advice : BusinessDataServiceHelper.load("invp_plan_advice", "billno",
            new QFilter("plancalnum", "=", log.getString("calcnum")).toArray(), "billno")) {
            advices.add(advice);
        }
        return advices;
    }

    @Test
    void minMaxRunEndsSuccessWithMatchRowsAdvicesAndWarning() throws InterruptedException {
        // Demand 40 against stock 30 leaves -10, below min 50: the advice fills up to max 200 (210),
        // 10 of it covers the demand and the level occupies the other 200.
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        DynamicObject log = finished(start(scheme("B"), org));

        assertEquals("B", log.getString("status"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        assertEquals(STEPS.length, entries.size());
        for (DynamicObject entry : entries) {
            assertEquals("A", entry.getString("stepresult"), entry.getString("stepname") + ": " + entry.getString("detailmsg"));
        }
        List<DynamicObject> advices = advices(log);
        assertEquals(1, advices.size());
        DynamicObject advice = advices.get(0);
        assertEquals("C", advice.getString("billstatus"));
        assertEquals(0, new BigDecimal(210).compareTo(advice.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
        String billNo = advice.getString("billno");
        assertEquals(List.of("30/40/40/", "10/10/40/" + billNo, "200/200/200/" + billNo), matchRows(log));

        List<MessageInfo> messages = MessageCenterServiceHelper.getMessages((Long) receiver.getPkValue());
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getMessageContent().getLocaleValue().contains("低于最低库存"));
        assertTrue(messages.get(0).getContentUrl().contains("pkId=" + QueryServiceHelper.queryOne("invp_match_detail", "id",
            new QFilter("plancalnum", "=", log.getString("calcnum")).toArray()).getLong("id")));
    }

    @Test
    void reorderPointRunOrdersEconomicBatchesUntilTheReorderPoint() throws InterruptedException {
        // Demand 45 against stock 10 leaves -35: three batches of 25 reach 40, not below reorder
        // point 20. The demand takes 25 and 10 of them. The level occupies 45 (point plus batch),
        // new advices first, then an older advice outside the demand's window, whose rest is
        // suggested for cancelling.
        DynamicObject material = material("M2", "A", 10, 45, "reorder", 20, "ecobatch", 25, "min", 0);
        DynamicObject old = create("invp_plan_advice", "billno", "OLD", "org", org);
        addRow(old, "entryentity", "material", material, "qty", 30, "date", day(40));
        SaveServiceHelper.save(new DynamicObject[] {old});
        DynamicObject log = finished(start(scheme("A"), org));

        assertEquals("B", log.getString("status"));
        List<DynamicObject> advices = advices(log);
        assertEquals(3, advices.size());
        List<String> expected = new ArrayList<>(List.of("10/45/45/"));
        expected.add("25/35/45/" + advices.get(0).getString("billno"));
        expected.add("10/10/45/" + advices.get(1).getString("billno"));
        expected.add("15/45/45/" + advices.get(1).getString("billno"));
        expected.add("25/30/45/" + advices.get(2).getString("billno"));
        expected.add("5/5/45/OLD");
        expected.add("25/0/0/OLD");
        assertEquals(expected, matchRows(log));
    }

    @Test
    void failingStepEndsTheRunFailWithItsMessage() throws InterruptedException {
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        DynamicObject noCalendarOrg = save("bos_org", "number", "O2", "name", "组织2");
        DynamicObject log = finished(start(scheme("B"), noCalendarOrg));

        assertEquals("C", log.getString("status"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        assertEquals("A", entries.get(0).getString("stepresult"));
        assertEquals("B", entries.get(1).getString("stepresult"));
        assertTrue(entries.get(1).getString("detailmsg").contains("计划组织“组织2(O2)”未设置可用的计划日历。"));
        assertTrue(entries.get(2).getString("stepresult").isEmpty());
    }

    @Test
    void parallelRunCapRefusesARunBeforeAnyLogIsCreated() {
        DynamicObject scheme = scheme("B");
        save("im_invdbparam", "key", "invp_maxparallel", "value", "0");
        save("invp_invplan_log", "status", "A", "starttime", new Date());

        assertThrows(KDBizException.class, () -> start(scheme, org));
        assertEquals(1, QueryServiceHelper.query("invp_invplan_log", "id", null).size());
    }
}
