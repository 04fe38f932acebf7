/*
 * Checks batched plan runs against plain ones. batched switches the scheme's algorithm plan to one
 * range per batch and sets the steps after the first three to algotype 2. results flattens a run's
 * advices and match rows into sorted strings, with advice numbers replaced by material, so runs
 * with different numbering compare equal. One test compares a plain run and a batched run of the
 * same data; the other makes the last step fail and expects the whole run to fail.
 */
package kd.scmc.invp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Batched plan runs: the steps after the material range run per batch of one range, each batch
 * dispatched on the queue to InvpCalConsumer.
 */
class InvPlanBatchTest extends InvPlanTestBase {

    /** The scheme's algorithm plan made batched, one range a batch, from the demand step on. */
    private static DynamicObject batched(DynamicObject scheme) {
        DynamicObject algoConfig = scheme.getDynamicObject("algorithmplan");
        algoConfig.set("batchcal", true);
        algoConfig.set("batchsize", 1);
        DynamicObjectCollection steps = algoConfig.getDynamicObjectCollection("entryentity");
        // Steps from index 3 onward are switched while steps 0 to 2 keep their type; each step's
        // algorithm register is a separate object and is saved on its own.
        for (int i = 3; i < steps.size(); i++) {
            DynamicObject register = steps.get(i).getDynamicObject("algorithm");
            register.set("algotype", "2");
            SaveServiceHelper.save(new DynamicObject[] {register});
        }
        SaveServiceHelper.save(new DynamicObject[] {algoConfig});
        return scheme;
    }

    /** The run's advices (material, qty, status) and match rows, advice numbers named by material, sorted. */
    private static List<String> results(DynamicObject log) {
        List<String> results = new ArrayList<>();
        // replaceAll below changes this list in place, so matchRows must return a mutable list.
        List<String> rows = matchRows(log);
        for (DynamicObject advice : advices(log)) {
            // Only each advice's first entry row is read, so every advice is taken to carry one
            // material.
            DynamicObject entry = advice.getDynamicObjectCollection("entryentity").get(0);
            String material = entry.getDynamicObject("material").getString("number");
            results.add(material + "/" + entry.getBigDecimal("qty").intValue() + "/" + advice.getString("billstatus"));
            // Replacing the bill number with "advice M1" lets rows from runs with different
            // numbers compare equal.
            rows.replaceAll(row -> row.replace(advice.getString("billno"), "advice " + material));
        }
        results.addAll(rows);
        // Sorting removes any dependence on the order in which advices and rows are returned.
        Collections.sort(results);
        return results;
    }

    @Test
    void batchedRunEndsSuccessWithBothBatchesLoggedAndTheResultsOfTheRunNotBatched() throws InterruptedException {
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        material("M2", "B", 5, 20, "min", 10, "max", 100);
        DynamicObject scheme = scheme("B");
        DynamicObject plain = finished(start(scheme, org));
        List<String> expected = results(plain);
        // The plain run's advices are deleted so the batched run does not see them as existing
        // supply.
        DeleteServiceHelper.delete("invp_plan_advice", new QFilter("plancalnum", "=", plain.getString("calcnum")).toArray());

        DynamicObject log = finished(start(batched(scheme), org));

        assertEquals("B", log.getString("status"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // Three unbatched steps plus five rows for each of two batches, one per material with
        // batch size 1: 3 + 2 × 5 = 13.
        assertEquals(3 + 2 * 5, entries.size());
        // Index 3 is the first batch's first row; index 12 is the second batch's last row (3 + 5 +
        // 4).
        assertEquals("第1批运算准备", entries.get(3).getString("stepname"));
        assertEquals("第2批运算-InvPlanStorePlanAdvise", entries.get(12).getString("stepname"));
        for (DynamicObject entry : entries) {
            assertEquals("A", entry.getString("stepresult"), entry.getString("stepname") + ": " + entry.getString("detailmsg"));
        }
        // Eight strings, one advice and three match rows per material as in the single-material
        // min/max case, which also stops two empty lists from comparing equal.
        assertEquals(8, expected.size());
        assertEquals(expected, results(log));
    }

    @Test
    void failingBatchEndsTheRunFail() throws InterruptedException {
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        DynamicObject scheme = batched(scheme("B"));
        DynamicObjectCollection steps = scheme.getDynamicObject("algorithmplan").getDynamicObjectCollection("entryentity");
        DynamicObject register = steps.get(steps.size() - 1).getDynamicObject("algorithm");
        // A class name that does not exist makes the batch's final step fail.
        register.set("algoimpletcalss", "kd.scmc.invp.business.step.impl.InvPlanNoSuchStep");
        SaveServiceHelper.save(new DynamicObject[] {register});

        DynamicObject log = finished(start(scheme, org));

        // The run is expected to end with status C.
        assertEquals("C", log.getString("status"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // The batch's first row still succeeds; only the last row records the failure.
        assertEquals("A", entries.get(3).getString("stepresult"));
        assertEquals("B", entries.get(entries.size() - 1).getString("stepresult"));
    }
}
