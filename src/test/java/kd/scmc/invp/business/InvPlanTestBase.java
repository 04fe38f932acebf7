/*
 * Builds the shared fixture for plan-run tests and reads back what a run produced. setUp clears
 * the store, presets base data and saves an org, a receiver user, an org/material dimension and a
 * calendar. material() and scheme() add each test's level, stock, demand and a fully configured
 * scheme that refer to those fields. start() dispatches doInvPlan and returns the log id,
 * finished() polls that log until its status leaves "A", and matchRows() and advices() read the
 * run's output by the log's calcnum. Calls must go in that order: set-up data, start, finished,
 * then the readers.
 */
package kd.scmc.invp.business;

import static kd.bos.standin.Example.day;
import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.save;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Example;
import kd.bos.standin.Store;
import kd.scmc.invp.OpTestData;

/**
 * Set-up shared by the plan-run tests: one org with a calendar, levels, stock in real balance and
 * sales-order demand read through the demand and supply models, a scheme with every step, and
 * the run started through InvPlanService and awaited.
 */
abstract class InvPlanTestBase {
    /**
     * Each name is saved as an algoregister name and appended to the impl package to give its
     * class name. Rows are added to the algo config in this array order.
     */
    static final String[] STEPS = {"InvPlanInitContext", "InvPlanInitCalendar", "InvPlanGetMatRange",
        "InvPlanGetDemandData", "InvPlanGetSupplyData", "InvPlanCalcPurDemand", "InvPlanStorePlanAdvise"};
    /**
     * Fixed when the test instance is created. The same value goes to the run as planDate and
     * stamps the stock rows' createtime.
     */
    final Date planDate = day(0);
    DynamicObject org;
    DynamicObject dim;
    DynamicObject receiver;

    @BeforeEach
    void setUp() {
        // Clearing first keeps rows of earlier tests out of lookups such as queryOne by calcnum,
        // which would otherwise match several rows.
        Store.get().clear();
        Example.presetBaseData();
        org = save("bos_org", "number", "O1", "name", "组织1");
        receiver = save("bos_user", "number", "U1");
        dim = OpTestData.dimension("bos_org", "库存组织", "bd_material", "物料");
        DynamicObject calendar = create("mpdm_calendar", "number", "CAL", "org", org);
        // Gives 121 working days, from day(-30) to day(90), all with datetype 1. The scheme's
        // 60-day planoutlook stays inside them.
        for (int i = -30; i <= 90; i++) {
            addRow(calendar, "workdateentry", "workdate", day(i), "datetype", 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {calendar});
    }

    /** A material with a level of the plan type, stock and one sales-order demand on day 5. */
    DynamicObject material(String number, String planType, int stock, int demand, Object... levelValues) {
        DynamicObject material = save("bd_material", "number", number, "createorg", org);
        // masterid points at the material's own pk, which exists only after the first save, so the
        // material is saved a second time.
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {material});
        DynamicObject level = create("invp_invlevel", "number", "L-" + number, "status", "C", "createorg", org,
            "dimension", dim, "mainplantype", planType, "bos_org", org, "bd_material", material, "leadtime", 2);
        // levelValues are name/value pairs written over the defaults. For example "min", 50,
        // "max", 200 sets min 50 and max 200. An odd count throws on levelValues[i + 1], and a
        // non-String name throws on the cast.
        for (int i = 0; i < levelValues.length; i += 2) {
            level.set((String) levelValues[i], levelValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {level});
        // One balance row holds the whole stock. The sales order below has one row due on day(5),
        // so material("M1", "B", 30, 40) means 30 in stock against 40 demanded.
        save("im_inv_realbalance", "org", org, "material", material, "baseqty", stock, "createtime", planDate);
        DynamicObject order = create("sm_salorder", "billno", "SO-" + number, "org", org);
        addRow(order, "billentry", "material", material, "baseqty", demand, "deliverydate", day(5));
        SaveServiceHelper.save(new DynamicObject[] {order});
        return material;
    }

    /** A model with one data source per source and field mapping pair. */
    private static DynamicObject model(String outField, Object outMap, Object... sourceAndMap) {
        // The header field named by outField gets outMap. Each source/mapping pair becomes one
        // entryentityds row, so the supply model gets two rows.
        DynamicObject model = create("invp_model_register", outField, outMap);
        for (int i = 0; i < sourceAndMap.length; i += 2) {
            addRow(model, "entryentityds", "srcbillds", sourceAndMap[i], "billfieldmap", sourceAndMap[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
        return model;
    }

    private static DynamicObject matchConfig(String target, String... sourceAndTarget) {
        // The source is always the demand model. Each source/target key pair becomes one match row
        // of type "A".
        DynamicObject config = create("invp_matchmapping_config", "srcentity", "invp_demand_model", "tgtentity", target);
        for (int i = 0; i < sourceAndTarget.length; i += 2) {
            addRow(config, "matchentry", "srcmatchfieldkey", sourceAndTarget[i], "tgtmatchfieldkey", sourceAndTarget[i + 1], "matchtype", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {config});
        return config;
    }

    /** A scheme of the plan type over the org, with every step and a warning below the level's min. */
    DynamicObject scheme(String planType) {
        DynamicObject algoConfig = create("invp_algoconfig", "number", "AC");
        for (String step : STEPS) {
            // Each step gets its own saved register with algotype "1", referenced by one config
            // row in STEPS order.
            DynamicObject register = save("invp_algoregister", "name", step, "algotype", "1",
                "algoimpletcalss", "kd.scmc.invp.business.step.impl." + step);
            addRow(algoConfig, "entryentity", "algorithm", register);
        }
        SaveServiceHelper.save(new DynamicObject[] {algoConfig});
        // The field mappings of Example.presetBaseData: sales order and demand model to plan advice; plan advices of
        // earlier runs are supply too, read through the same mapping as new ones.
        DynamicObject demandModel = model("outputresult", 2000000000000000102L, "sm_salorder", 2000000000000000101L);
        DynamicObject supplyModel = model("outputmappingsupply", 2000000000000000103L, "invp_plan_advice",
            2000000000000000103L, "im_inv_realbalance", 2000000000000000104L);
        DynamicObject policy = create("msplan_supplypolicy", "number", "SP");
        // One supply org, this org, at priority 1.
        addRow(policy, "entryentity", "supplyorg", org, "priority", 1);
        SaveServiceHelper.save(new DynamicObject[] {policy});
        // Ties the level's "min" field for this plan type to a factor, which the warning row below
        // refers to.
        DynamicObject factor = create("invp_levelfactor", "number", "F-min", "name", "最低库存", "enable", true);
        addRow(factor, "entryentity", "relentity", "invp_invlevel", "plantype", planType, "relfieldkey", "min");
        SaveServiceHelper.save(new DynamicObject[] {factor});

        // Every referenced row is already saved by this point. Supply is matched to demand on
        // materiel, and demand to the level on org/bos_org and materiel/bd_material.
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
        // Each supply source gets its own adjust row: the balance uses strategy "C" with 30 as
        // allowed delay, plan advices use "B".
        addRow(scheme, "supadjustentry", "entitytype", "im_inv_realbalance", "adjuststrategy", "C", "supallowdelaytime", 30);
        addRow(scheme, "supadjustentry", "entitytype", "invp_plan_advice", "adjuststrategy", "B");
        DynamicObject warn = addRow(scheme, "warnparamentry", "levelfactor", factor, "warncondition", "A");
        // receiveuser is a multi-select base-data collection, so the user is added as a new row
        // whose fbasedataid is the receiver.
        warn.getDynamicObjectCollection("receiveuser").addNew().set("fbasedataid", receiver);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /**
     * planOrg is passed separately from the fixture org, so a test can run for another org. The
     * result is cast to Long and serves as the log id that finished() takes.
     */
    Long start(DynamicObject scheme, DynamicObject planOrg) {
        Map<String, Object> param = new HashMap<>();
        param.put("planOrg", planOrg.getPkValue());
        param.put("planDate", planDate);
        param.put("schemeId", scheme.getPkValue());
        return (Long) DispatchServiceHelper.invokeBizService("scmc", "invp", "InvPlanService", "doInvPlan", param);
    }

    /** The run's log once it has left the running status. */
    static DynamicObject finished(Long logId) throws InterruptedException {
        // At most 300 polls of 100 ms, about 30 seconds. When time runs out the log is still
        // returned with status "A", so the caller's status assertion fails rather than the test
        // hanging.
        for (int i = 0; i < 300 && "A".equals(QueryServiceHelper.queryOne("invp_invplan_log", "status",
            new QFilter("id", "=", logId).toArray()).getString("status")); i++) {
            Thread.sleep(100);
        }
        return BusinessDataServiceHelper.loadSingle(logId, "invp_invplan_log");
    }

    /** The match-detail rows of the run, in sequence: supply qty, demand qty, original demand qty, supply bill no. */
    static List<String> matchRows(DynamicObject log) {
        // Takes one match-detail header by the run's calcnum. Its entry rows are then queried by
        // header id and ordered by entry seq.
        DynamicObject detail = QueryServiceHelper.queryOne("invp_match_detail", "id",
            new QFilter("plancalnum", "=", log.getString("calcnum")).toArray());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("invp_match_detail", "entryentity.supplyqty q,entryentity.demandqty d,"
                + "entryentity.srcdemandqty s,entryentity.supplybillno n", new QFilter("id", "=", detail.getPkValue()).toArray(),
            "entryentity.seq")) {
            // Quantities are truncated by intValue and the bill number is trimmed. A row with
            // supply 30, demand 40, original demand 40 and bill "X " gives "30/40/40/X".
            rows.add(row.getBigDecimal("q").intValue() + "/" + row.getBigDecimal("d").intValue() + "/"
                + row.getBigDecimal("s").intValue() + "/" + row.getString("n").trim());
        }
        return rows;
    }

    static List<DynamicObject> advices(DynamicObject log) {
        List<DynamicObject> advices = new ArrayList<>();
        // Only the listed fields are loaded, and results are ordered by billno so assertions can
        // rely on the order.
        for (DynamicObject advice : BusinessDataServiceHelper.load("invp_plan_advice", "billno,billstatus,entryentity.material,entryentity.qty",
            new QFilter("plancalnum", "=", log.getString("calcnum")).toArray(), "billno")) {
            advices.add(advice);
        }
        return advices;
    }
}
