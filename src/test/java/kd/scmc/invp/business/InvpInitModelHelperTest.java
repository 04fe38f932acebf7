/*
 * Runs the org set-up operation through quickInit with chosen items and checks, by querying the
 * org's rows, which init items, model registers, algo configs, calc rules and query schemes exist
 * afterwards. The second test reuses the plan fixture. It swaps the scheme's own algo config and
 * models for the ones quickInit preset, starts the run through the scheduled task, and waits on
 * the log found by scheme and org. Running quickInit again must neither duplicate rows nor undo
 * finished items.
 */
package kd.scmc.invp.business;

import static kd.scmc.invp.OpTestData.quickInit;
import static kd.scmc.invp.OpTestData.schedule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The preset-data set-up (operation quickinit of invp_init_model) on the presets of quickinit-data,
 * and a plan run on those presets started by the scheduled task.
 */
class InvpInitModelHelperTest extends InvPlanTestBase {

    /** The org's rows of the entity (its set-up items, or what it created): the fields (by alias) joined by "/". */
    private List<String> rows(String entity, String fields, String order) {
        List<String> rows = new ArrayList<>();
        // Init items are tied to the org by "org", every other entity by "createorg".
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter(
            "invp_init_model".equals(entity) ? "org" : "createorg", "=", org.getPkValue()).toArray(), order)) {
            // Each field is read by its alias, the text after the last space, or the whole spec
            // when there is none (lastIndexOf gives -1, +1 gives 0).
            // "entryentity.algorithm.algoimpletcalss c" is read as "c", and "modelitem,initstatus"
            // yields rows such as "A/A".
            rows.add(Arrays.stream(fields.split(",")).map(f -> row.getString(f.substring(f.lastIndexOf(' ') + 1)))
                .collect(Collectors.joining("/")));
        }
        return rows;
    }

    private Object model(String businessEntity) {
        // Expects exactly one model register of this business entity for the org.
        return QueryServiceHelper.queryOne("invp_model_register", "id", new QFilter("createorg", "=", org.getPkValue())
            .and("businessentity", "=", businessEntity).toArray()).get("id");
    }

    @Test
    void setUpCreatesTheOrgsItemsRunsTheChosenNotDoneOnesAndMarksThemDone() {
        assertTrue(quickInit(org, "A").isSuccess());
        // Choosing only "A" marks just A with status A, while B and D stay at B. No algo config
        // exists yet.
        assertEquals(List.of("A/A", "B/B", "D/B"), rows("invp_init_model", "modelitem,initstatus", "modelitem"));
        assertEquals(List.of("invp_dac_model", "invp_demand_model", "invp_safestock_model", "invp_supply_model"),
            rows("invp_model_register", "businessentity", "businessentity"));
        assertEquals(List.of(), rows("invp_algoconfig", "id", null));

        quickInit(org, "A", "B", "D");
        // Repeated on purpose: the second call, including the already done "A", must leave four
        // registers and a single seven-step config.
        quickInit(org, "A", "B", "D");
        assertEquals(List.of("A/A", "B/A", "D/A"), rows("invp_init_model", "modelitem,initstatus", "modelitem"));
        assertEquals(4, rows("invp_model_register", "id", null).size());
        // Class names are stripped of their package so they compare with the step names. Each row
        // is prefixed with the config's status "B".
        assertEquals(List.of("B/InvPlanInitContext", "B/InvPlanInitCalendar", "B/InvPlanGetMatRange", "B/InvPlanGetDemandData",
            "B/InvPlanGetSupplyData", "B/InvPlanCalcPurDemand", "B/InvPlanStorePlanAdvise"), rows("invp_algoconfig",
            "status,entryentity.algorithm.algoimpletcalss c", "entryentity.seq").stream()
            .map(r -> r.replace("kd.scmc.invp.business.step.impl.", "")).toList());
        assertEquals(List.of("D/" + 1311539027186299904L), rows("invp_calrulecfg", "plantype,dimension", null));
        assertEquals(List.of("D/" + 1311539027186299904L), rows("invp_queryschema", "plantype,leveldimension", null));
    }

    @Test
    void scheduledPlanRunOnThePresetsEndsSuccess() throws InterruptedException {
        quickInit(org, "A", "B");
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        DynamicObject scheme = scheme("B");
        // Only "A" and "B" were chosen, so the org holds exactly one preset algo config for
        // queryOne to find.
        scheme.set("algorithmplan", QueryServiceHelper.queryOne("invp_algoconfig", "id",
            new QFilter("createorg", "=", org.getPkValue()).toArray()).get("id"));
        scheme.set("demandmodel", model("invp_demand_model"));
        scheme.set("supplymodel", model("invp_supply_model"));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        schedule(org, "invp_scheme", scheme);

        // schedule returns no log id, so the log is looked up by scheme and plan org.
        DynamicObject log = finished(QueryServiceHelper.queryOne("invp_invplan_log", "id",
            new QFilter("scheme", "=", scheme.getPkValue()).and("planorg", "=", org.getPkValue()).toArray()).getLong("id"));
        assertEquals("B", log.getString("status"));
        // Seven log rows, the same count as the steps in the preset config.
        assertEquals(7, log.getDynamicObjectCollection("entryentity").size());
    }
}
