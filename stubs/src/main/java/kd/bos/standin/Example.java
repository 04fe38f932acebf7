// Stand-in for the host's part in a short example: sets up an org's presets, gives two materials a level and stock,
// runs the plan through the scheduled task and prints the run's status and match-detail rows.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Example {
    /** The platform's preset level dimension (inventory org, material). */
    public static final long DIMENSION = 1311539027186299904L;

    private Example() {
    }

    /** The platform's and other applications' preset base data that the invp presets (quickinit-data) name by key. */
    public static void presetBaseData() {
        DynamicObject dimension = create("msplan_plan_dimension", "id", DIMENSION, "number", "DIM-ORG-MAT",
            "name", "库存组织+物料");
        row(dimension, "entryentity", "associationobject", "bos_org", "dimensionname", "库存组织");
        row(dimension, "entryentity", "associationobject", "bd_material", "dimensionname", "物料");
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        mapping(2000000000000000101L, "sm_salorder", "invp_demand_model", "billno", "billno", "billid", "id",
            "billentryid", "billentry.id", "billseq", "billentry.seq", "srcbill", "=sm_salorder",
            "demanddate", "billentry.deliverydate", "org", "org", "materiel", "billentry.material", "qty", "billentry.baseqty");
        mapping(2000000000000000102L, "invp_demand_model", "invp_plan_advice", "entryentity.material", "materiel");
        mapping(2000000000000000103L, "invp_plan_advice", "invp_supply_model", "billno", "billno", "billid", "id",
            "billentryid", "entryentity.id", "billseq", "entryentity.seq",
            "srcbill", "=invp_plan_advice", "supplydate", "entryentity.date", "invorg", "org",
            "materiel", "entryentity.material", "baseqty", "entryentity.qty");
        mapping(2000000000000000104L, "im_inv_realbalance", "invp_supply_model", "billentryid", "id",
            "srcbill", "=im_inv_realbalance", "supplydate", "createtime", "invorg", "org", "materiel", "material",
            "baseqty", "baseqty");
        mapping(2000000000000000105L, "im_materialreqoutbill", "invp_dac_model", "material", "billentry.material",
            "bizorg", "org", "baseqty", "billentry.baseqty", "billdate", "biztime");
    }

    public static void main(String[] args) throws InterruptedException {
        // The host's logs are left out of the example's output: the failed steps' messages are printed below.
        Logger.getLogger("").setLevel(Level.OFF);
        DynamicObject user = save("bos_user", "number", "U1", "name", "计划员");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        DynamicObject org = save("bos_org", "number", "O1", "name", "组织1");
        RequestContext.get().setOrgId((Long) org.getPkValue());
        presetBaseData();
        DynamicObject calendar = create("mpdm_calendar", "number", "CAL", "org", org);
        for (int i = -30; i <= 90; i++) {
            row(calendar, "workdateentry", "workdate", day(i), "datetype", 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {calendar});

        // The user runs the set-up for the org with every item chosen.
        OperationServiceHelper.executeOperate("quickinit", "invp_init_model", new Object[] {
            create("invp_init_model", "org", org, "modelitem", "A"), create("invp_init_model", "org", org, "modelitem", "B"),
            create("invp_init_model", "org", org, "modelitem", "D")}, null);
        System.out.println("set-up items of O1:");
        for (DynamicObject item : QueryServiceHelper.query("invp_init_model", "modelitem,inittext,initstatus", null, "modelitem")) {
            System.out.println("  " + item.getString("modelitem") + " " + item.getString("inittext") + " "
                + ("A".equals(item.getString("initstatus")) ? "done" : "not done"));
        }

        // Two materials with a min/max level and stock; M1 also has a sales order.
        DynamicObject m1 = material(org, "M1", 30);
        material(org, "M2", 80);
        DynamicObject order = create("sm_salorder", "billno", "SO-1", "org", org);
        row(order, "billentry", "material", m1, "baseqty", 40, "deliverydate", day(5));
        SaveServiceHelper.save(new DynamicObject[] {order});

        // A plan scheme on the preset algorithm plan and models, scheduled and run by the scheduler.
        DynamicObject supToDem = create("invp_matchmapping_config", "srcentity", "invp_demand_model",
            "tgtentity", "invp_supply_model");
        row(supToDem, "matchentry", "srcmatchfieldkey", "materiel", "tgtmatchfieldkey", "materiel", "matchtype", "A");
        DynamicObject demToLevel = create("invp_matchmapping_config", "srcentity", "invp_demand_model",
            "tgtentity", "invp_invlevel");
        row(demToLevel, "matchentry", "srcmatchfieldkey", "org", "tgtmatchfieldkey", "bos_org", "matchtype", "A");
        row(demToLevel, "matchentry", "srcmatchfieldkey", "materiel", "tgtmatchfieldkey", "bd_material", "matchtype", "A");
        DynamicObject policy = create("msplan_supplypolicy", "number", "SP");
        row(policy, "entryentity", "supplyorg", org, "priority", 1);
        SaveServiceHelper.save(new DynamicObject[] {supToDem, demToLevel, policy});
        DynamicObject scheme = create("invp_scheme", "number", "S1", "name", "最大最小法", "createorg", org,
            "mainplantype", "B", "dimension", DIMENSION, "algorithmplan", preset("invp_algoconfig", org, null),
            "planoutlook", 60, "outofdate", 1, "scoutofdate", 1,
            "demandmodel", preset("invp_model_register", org, "invp_demand_model"),
            "supplymodel", preset("invp_model_register", org, "invp_supply_model"),
            "suptodemmapping", supToDem, "demtolevelmapping", demToLevel);
        row(scheme, "orgparamentry", "entrydemandorg", org, "entrysupplypolicy", policy);
        row(scheme, "demandparamentry", "indemcal", true, "demandsrc", "sm_salorder");
        row(scheme, "supparamentry", "insupcal", true, "supplydatasrc", "im_inv_realbalance");
        row(scheme, "supparamentry", "insupcal", true, "supplydatasrc", "invp_plan_advice");
        row(scheme, "supadjustentry", "entitytype", "im_inv_realbalance", "adjuststrategy", "C", "supallowdelaytime", 30);
        row(scheme, "supadjustentry", "entitytype", "invp_plan_advice", "adjuststrategy", "B");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        DynamicObject schedule = save("invp_schedule_scheme", "number", "SCH1", "org", org,
            "schemetype", "invp_scheme", "planscheme", scheme);
        DynamicObject job = save("sch_job", "number", "JOB1", "taskclassname", "kd.scmc.invp.task.InvpScheduleTask",
            "params", "{\"schemeId\":" + schedule.getPkValue() + "}");
        AbstractTask.runJob(job.getPkValue());

        QFilter ofScheme = new QFilter("scheme", "=", scheme.getPkValue());
        for (int i = 0; i < 300 && "A".equals(QueryServiceHelper.queryOne("invp_invplan_log", "status", ofScheme.toArray())
            .getString("status")); i++) {
            Thread.sleep(100);
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle("invp_invplan_log", ofScheme.toArray());
        System.out.println("run " + log.getString("calcnum") + ": status " + log.getString("status")
            + " (A running, B success, C fail); steps (A done, B failed):");
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            System.out.println("  " + step.getString("stepname") + ": " + step.getString("stepresult") + " "
                + text(step, "detailmsg"));
        }
        System.out.println("match detail (material, demand bill, demand qty, supply bill or stock, supply qty):");
        for (DynamicObject r : QueryServiceHelper.query("invp_match_detail", "entryentity.material.number m,"
            + "entryentity.billno b,entryentity.demandqty d,entryentity.supplybillno s,entryentity.supplyqty q",
            new QFilter("plancalnum", "=", log.getString("calcnum")).toArray(), "entryentity.seq")) {
            System.out.println("  " + r.getString("m") + ", " + r.getString("b") + ", " + qty(r, "d") + ", "
                + (text(r, "s").isEmpty() ? "stock" : text(r, "s")) + ", " + qty(r, "q"));
        }
    }

    private static String text(DynamicObject row, String field) {
        return String.valueOf(row.getString(field)).trim();
    }

    private static String qty(DynamicObject row, String field) {
        BigDecimal qty = row.getBigDecimal(field);
        return qty == null ? "" : qty.stripTrailingZeros().toPlainString();
    }

    /** The org's preset made by the set-up (a model register of the business entity, or the algorithm plan). */
    private static Object preset(String entity, DynamicObject org, String businessEntity) {
        QFilter filter = new QFilter("createorg", "=", org.getPkValue());
        if (businessEntity != null) {
            filter.and("businessentity", "=", businessEntity);
        }
        return QueryServiceHelper.queryOne(entity, "id", filter.toArray()).get("id");
    }

    /** A material with a level (min 50, max 200) in the org and stock. */
    private static DynamicObject material(DynamicObject org, String number, int stock) {
        DynamicObject material = save("bd_material", "number", number, "createorg", org);
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {material});
        save("invp_invlevel", "number", "L-" + number, "status", "C", "createorg", org, "dimension", DIMENSION,
            "mainplantype", "B", "bos_org", org, "bd_material", material, "min", 50, "max", 200, "leadtime", 2);
        save("im_inv_realbalance", "org", org, "material", material, "baseqty", stock, "createtime", day(0));
        return material;
    }

    /** A bill field mapping; a source starting with "=" is a formula. */
    private static void mapping(long id, String source, String target, String... targetAndSource) {
        DynamicObject mapping = create("sbs_billfieldmapping", "id", id, "number", source + "-" + target,
            "sourcebill", source, "targetobj", target);
        for (int i = 0; i < targetAndSource.length; i += 2) {
            String from = targetAndSource[i + 1];
            row(mapping, "colsmap", "targetobjcol", targetAndSource[i],
                from.startsWith("=") ? "formula_tag" : "sourcebillcol",
                from.startsWith("=") ? "{\"expression\":\"" + from.substring(1) + "\"}" : from);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    /** Today's date, moved by the days given, at midnight. */
    public static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTime();
    }

    private static DynamicObject create(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = create(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static void row(DynamicObject o, String entry, Object... values) {
        DynamicObject row = o.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }
}
