/*
 * Checks invp_matchdetail_rpt: picking a plan calc number from the logs of the chosen org, listing
 * one material's match rows as demand and supply lines with a running balance, opening source data
 * from hyperlinks, and offering only permitted plan orgs. Each test runs in a fresh RequestContext
 * with user 7, which restore() swaps back out. row() writes detail rows through MatchResultHelper,
 * and show() flattens report rows into strings that are easy to compare.
 */
package kd.scmc.invp.report;

import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;
import kd.scmc.invp.common.helper.MatchResultHelper;

class InvpMatchDetailRptTest {
    private static final String RPT = "invp_matchdetail_rpt";

    private RequestContext outer;

    @BeforeEach
    void clear() {
        Store.get().clear();
        // Keeps the context in use before the test so restore() can put it back; the permission
        // test's grants and checks depend on user 7 being the current user.
        outer = RequestContext.get();
        RequestContext.set(new RequestContext());
        RequestContext.get().setCurrUserId(7L);
    }

    @AfterEach
    void restore() {
        RequestContext.set(outer);
    }


    /** One match-detail row as the plan run writes it: the given fields over the writer's defaults. */
    private static void row(MatchResultHelper helper, Object id, Object... values) {
        // values holds field-name/value pairs, so their count must be even and each name must be
        // in the helper's field index.
        Map<String, Integer> index = helper.getFieldIndexMap();
        Object[] row = helper.newEntry();
        row[index.get("id")] = id;
        // Each row gets a fresh global id, while id ties all of them to the same head.
        row[index.get("entryid")] = DB.genGlobalLongId();
        for (int i = 0; i < values.length; i += 2) {
            row[index.get((String) values[i])] = values[i + 1];
        }
        helper.addEntry(row);
    }

    /**
     * Renders each row as type, trimmed bill number, qty and avbqty without trailing zeros, for
     * example "A INV 4 -6".
     */
    private static List<String> show(List<DynamicObject> rows) {
        List<String> shown = new ArrayList<>();
        for (DynamicObject r : rows) {
            shown.add(r.getString("type") + " " + r.getString("billno").trim() + " " + r.getBigDecimal("qty").stripTrailingZeros().toPlainString()
                    + " " + r.getBigDecimal("avbqty").stripTrailingZeros().toPlainString());
        }
        return shown;
    }

    @Test
    void reportSplitsDemandsFromSuppliesWithRunningBalanceAndDrillsDown() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject other = save("bos_org", "number", "O2");
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        DynamicObject order = save("sm_salorder", "billno", "SO-1");
        DynamicObject level = save("invp_invlevel", "number", "L1", "bd_material", m1);
        // A log of the other org, so the calc number list for O1 must offer only N1.
        save("invp_invplan_log", "planorg", other, "calcnum", "N0");
        DynamicObject log = save("invp_invplan_log", "planorg", org, "calcnum", "N1");
        DynamicObject head = save("invp_match_detail", "plancalnum", "N1", "planorg", org);
        MatchResultHelper helper = new MatchResultHelper();
        Object id = head.getPkValue();
        // Rows 1 and 2 are demand SO-1 (10) covered by INV 4 and PO-1 3; row 3 is SO-2 (5) covered
        // by PO-2 5; row 4 is supply PO-3 2 with no demand; row 5 is of M2 and is left out by the
        // material filter.
        row(helper, id, "seq", 1, "material", m1.getPkValue(), "dembilltype", "sm_salorder", "billno", "SO-1", "dembillseq", 1,
                "demandbillid", order.getPkValue(), "invlevel", level.getPkValue(), "srcdemandqty", new BigDecimal(10),
                "supplybilltype", "im_inv_realbalance", "supplybillno", "INV", "supplyqty", new BigDecimal(4));
        row(helper, id, "seq", 2, "material", m1.getPkValue(), "dembilltype", "sm_salorder", "billno", "SO-1", "dembillseq", 1,
                "srcdemandqty", new BigDecimal(10), "supplybillno", "PO-1", "supplyqty", new BigDecimal(3));
        row(helper, id, "seq", 3, "material", m1.getPkValue(), "dembilltype", "sm_salorder", "billno", "SO-2", "dembillseq", 1,
                "srcdemandqty", new BigDecimal(5), "supplybillno", "PO-2", "supplyqty", new BigDecimal(5));
        row(helper, id, "seq", 4, "material", m1.getPkValue(), "supplybillno", "PO-3", "supplyqty", new BigDecimal(2));
        row(helper, id, "seq", 5, "material", m2.getPkValue(), "dembilltype", "sm_salorder", "billno", "SO-9", "dembillseq", 1,
                "srcdemandqty", new BigDecimal(8), "supplybillno", "PO-9", "supplyqty", new BigDecimal(8));
        helper.saveEntry();

        FormView form = FormView.open(RPT);
        // Without a plan org, the calc number cannot be picked.
        assertThrows(KDBizException.class, () -> form.click("calcnum"));
        form.setValue("planorg", org.getPkValue());
        form.click("calcnum");
        FormView logs = form.getShownForm();
        List<DynamicObject> offered = logs.listRows();
        assertEquals(List.of(log.getPkValue()), offered.stream().map(DynamicObject::getPkValue).toList());
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        chosen.add(new ListSelectedRow(offered.get(0).getPkValue()));
        logs.returnDataToParent(chosen);
        logs.close();
        assertEquals("N1", form.getModel().getValue("calcnum"));

        form.setValue("materialnum", m1.getPkValue());
        List<DynamicObject> rows = form.search("reportlistap");
        // Demand lines (B) show the quantity negated as both qty and balance, and SO-1 appears
        // once although it has two rows. Each supply line (A) adds its qty: -10+4=-6, then
        // -6+3=-3. The balance restarts at each demand, so SO-2 shows -5 rather than -8, then 0
        // after PO-2 and 2 after PO-3.
        assertEquals(List.of("B SO-1 -10 -10", "A INV 4 -6", "A PO-1 3 -3", "B SO-2 -5 -5", "A PO-2 5 0", "A PO-3 2 2"),
                show(rows));

        // On the demand row, the billno and material clicks open the sales order and the level. On
        // the supply rows, each click adds a message instead, even though the first supply row was
        // written with both ids.
        form.hyperLinkClick("reportlistap", 0, "billno");
        form.hyperLinkClick("reportlistap", 0, "material");
        form.hyperLinkClick("reportlistap", 1, "billno");
        form.hyperLinkClick("reportlistap", 2, "material");
        // skip(1) drops the log list shown by the calcnum click.
        assertEquals(List.of("sm_salorder " + order.getPkValue(), "invp_invlevel " + level.getPkValue()),
                form.getShownForms().stream().skip(1).map(f -> f.getFormShowParameter().getFormId() + " "
                        + ((BillShowParameter) f.getFormShowParameter()).getPkId()).toList());
        assertEquals(List.of("当前选中行的“单据ID”为空，无法联查对应的单据。", "当前选中行的“库存水位信息”为空，无法联查对应的数据。"),
                form.getMessages());

        // Choosing a different plan org clears the chosen calc number.
        form.setValue("planorg", other.getPkValue());
        assertNull(form.getModel().getValue("calcnum"));
    }

    @Test
    void planOrgIsOfferedOnlyAmongPermittedPlanViewOrgs() {
        DynamicObject[] orgs = new DynamicObject[4];
        for (int i = 0; i < orgs.length; i++) {
            orgs[i] = save("bos_org", "number", "O" + i);
            // All four orgs sit in the same org view; only O0 to O2 are control units.
            save("bos_org_structure", "org", orgs[i], "view", 914427355726916608L, "isctrlunit", i < 3);
        }
        save("bos_devportal_bizapp", "id", "app-invp", "number", "invp");
        // User 7 has report permission rows for O1 to O3; user 8 has one row with no org.
        for (int i : new int[] {1, 2, 3}) {
            save("perm_orgperm", "user", 7L, "app", "app-invp", "entity", RPT, "permitem", "47150e89000000ac", "org", orgs[i]);
        }
        save("perm_orgperm", "user", 8L, "app", "app-invp", "entity", RPT, "permitem", "47150e89000000ac");
        // The current org O1 becomes the default plan org.
        RequestContext.get().setOrgId((Long) orgs[1].getPkValue());

        FormView form = FormView.open(RPT);
        assertEquals(orgs[1].getPkValue(), ((DynamicObject) form.getModel().getValue("planorg")).getPkValue());
        // User 7 is offered the overlap of its permitted orgs and the control units, O1 and O2.
        // User 8's org-less row offers every control unit. User 9, with no rows, is offered none.
        assertEquals(List.of("O1", "O2"), form.lookup("planorg").stream().map(o -> o.getString("number")).sorted().toList());

        RequestContext.get().setCurrUserId(8L);
        assertEquals(List.of("O0", "O1", "O2"), form.lookup("planorg").stream().map(o -> o.getString("number")).sorted().toList());
        RequestContext.get().setCurrUserId(9L);
        assertEquals(List.of(), form.lookup("planorg"));
    }
}
