/*
 * Runs whole plans through InvPlanTestBase's start and finished on one org and checks the log,
 * advices, match rows, warning message and match-detail report each run produces. The cases are a
 * min/max run, a reorder-point run with an older advice, two materials that each have an earlier
 * advice, a sales order with two lines, a step that fails for want of a calendar, and the
 * parallel-run cap, which refuses a start before any log exists.
 */
package kd.scmc.invp.business;

import static kd.bos.standin.Example.day;
import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Plan runs through the service InvPlanService on one org: a calendar, levels, stock in real
 * balance and sales-order demand, read through the demand and supply models.
 */
class InvPlanServiceTest extends InvPlanTestBase {

    @Test
    void minMaxRunEndsSuccessWithMatchRowsAdvicesAndWarning() throws InterruptedException {
        // Demand 40 against stock 30 leaves -10, below min 50: the advice fills up to max 200 (210),
        // 10 of it covers the demand and the level occupies the other 200.
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        DynamicObject log = finished(start(scheme("B"), org));

        assertEquals("B", log.getString("status"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // One log entry per step in STEPS, each expected to report A; the assertion message shows
        // the failing step's name and detail.
        assertEquals(STEPS.length, entries.size());
        for (DynamicObject entry : entries) {
            assertEquals("A", entry.getString("stepresult"), entry.getString("stepname") + ": " + entry.getString("detailmsg"));
        }
        List<DynamicObject> advices = advices(log);
        assertEquals(1, advices.size());
        DynamicObject advice = advices.get(0);
        assertEquals("C", advice.getString("billstatus"));
        // compareTo rather than equals, so 210 matches whatever the BigDecimal's scale.
        assertEquals(0, new BigDecimal(210).compareTo(advice.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
        String billNo = advice.getString("billno");
        // The first row carries no bill number; the other two carry the advice's number.
        assertEquals(List.of("30/40/40/", "10/10/40/" + billNo, "200/200/200/" + billNo), matchRows(log));

        List<MessageInfo> messages = MessageCenterServiceHelper.getMessages((Long) receiver.getPkValue());
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).getMessageContent().getLocaleValue().contains("低于最低库存"));
        // queryOne on plancalnum takes the run's match detail header, whose id must appear as pkId
        // in the message link.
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
        // Saved before the run starts, so the run finds it as existing supply.
        SaveServiceHelper.save(new DynamicObject[] {old});
        DynamicObject log = finished(start(scheme("A"), org));

        assertEquals("B", log.getString("status"));
        List<DynamicObject> advices = advices(log);
        // -35 + 25 = -10 and -35 + 50 = 15 are still below the reorder point 20, while -35 + 75 =
        // 40 is not, so three advices of 25 are made.
        assertEquals(3, advices.size());
        // Relies on the order of advices(log): the first gives 25 to the demand; the second gives
        // 10 to the demand and 15 to the level; the third gives 25 to the level; OLD gives 5 more
        // (15 + 25 + 5 = 45), and its other 25 is the cancellation row.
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
    void earlierAdvicesOfTwoMaterialsAreEachTheirOwnSupply() throws InterruptedException {
        // Demands of 10 against earlier advices of 7 and 9 leave -3 and -1, below min 5: new advices fill up to max 20.
        for (Object[] earlier : new Object[][] {{"M1", 7}, {"M2", 9}}) {
            DynamicObject material = material((String) earlier[0], "B", 0, 10, "min", 5, "max", 20);
            DynamicObject advice = create("invp_plan_advice", "billno", "OLD-" + earlier[0], "org", org);
            // Each earlier advice is dated day(5) and is saved before the run so it counts as
            // supply.
            addRow(advice, "entryentity", "material", material, "qty", earlier[1], "date", day(5));
            SaveServiceHelper.save(new DynamicObject[] {advice});
        }
        List<String> advised = new ArrayList<>();
        DynamicObject log = finished(start(scheme("B"), org));
        for (DynamicObject advice : advices(log)) {
            DynamicObject row = advice.getDynamicObjectCollection("entryentity").get(0);
            advised.add(row.getString("material.number") + " " + row.getBigDecimal("qty").intValue());
        }
        // sort(null) uses natural order, so the check does not depend on the order advices(log)
        // returns.
        advised.sort(null);
        // 0 + 7 - 10 = -3, below min 5, so the advice is 20 - (-3) = 23; likewise 9 gives -1 and
        // 21.
        assertEquals(List.of("M1 23", "M2 21"), advised);
    }

    @Test
    void twoLinesOfOneOrderShowApartInTheMatchDetailReport() throws InterruptedException {
        DynamicObject material = material("M1", "B", 50, 20, "min", 0, "max", 0);
        DynamicObject order = BusinessDataServiceHelper.loadSingle("sm_salorder", new QFilter("billno", "=", "SO-M1").toArray());
        // Adds a second line of 15 to the existing order SO-M1, so that order carries demands of
        // 20 and 15.
        addRow(order, "billentry", "material", material, "baseqty", 15, "deliverydate", day(6));
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject log = finished(start(scheme("B"), org));

        FormView report = FormView.open("invp_matchdetail_rpt");
        report.setValue("planorg", org.getPkValue());
        report.setValue("calcnum", log.getString("calcnum"));
        report.setValue("materialnum", material.getPkValue());
        List<String> shown = new ArrayList<>();
        for (DynamicObject r : report.search("reportlistap")) {
            shown.add(r.getString("type") + " " + r.getString("billno").trim() + " " + r.getInt("billseq") + " "
                + r.getBigDecimal("qty").intValue() + " " + r.getBigDecimal("avbqty").intValue());
        }
        // Each order line is its own demand row, told apart by line seq 1 and 2 and followed by an
        // A row of the same quantity; trim leaves the A rows' bill number empty, hence the double
        // space.
        assertEquals(List.of("B SO-M1 1 -20 -20", "A  0 20 0", "B SO-M1 2 -15 -15", "A  0 15 0"), shown);
    }

    @Test
    void failingStepEndsTheRunFailWithItsMessage() throws InterruptedException {
        material("M1", "B", 30, 40, "min", 50, "max", 200);
        // A new org with no plan calendar makes the second step fail with a message naming it as
        // 组织2(O2).
        DynamicObject noCalendarOrg = save("bos_org", "number", "O2", "name", "组织2");
        DynamicObject log = finished(start(scheme("B"), noCalendarOrg));

        assertEquals("C", log.getString("status"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        assertEquals("A", entries.get(0).getString("stepresult"));
        assertEquals("B", entries.get(1).getString("stepresult"));
        assertTrue(entries.get(1).getString("detailmsg").contains("计划组织“组织2(O2)”未设置可用的计划日历。"));
        // The step after the failure never runs, so its result stays null.
        assertNull(entries.get(2).getString("stepresult"));
    }

    @Test
    void parallelRunCapRefusesARunBeforeAnyLogIsCreated() {
        DynamicObject scheme = scheme("B");
        // The cap is set to 0 and a log at status A already exists, so starting must throw.
        save("im_invdbparam", "key", "invp_maxparallel", "value", "0");
        save("invp_invplan_log", "status", "A", "starttime", new Date());

        assertThrows(KDBizException.class, () -> start(scheme, org));
        // A null filter counts every log, so only the one saved above may remain.
        assertEquals(1, QueryServiceHelper.query("invp_invplan_log", "id", null).size());
    }
}
