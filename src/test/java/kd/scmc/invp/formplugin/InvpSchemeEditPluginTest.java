/*
 * Checks the defaults, row moves and level filter of a new invp_scheme form. open() stores org 1's
 * presets, two algorithm configs, a demand and a supply model registration, two demand-model
 * mappings and a supply-to-demand mapping, then opens a blank scheme. The fields algo, toLevel and
 * supplyToDemand keep the pks that the first test expects the form to pick. Each test drives the
 * same form through setValue, operate and its controls, then reads the results back from its
 * model, messages and lookups.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class InvpSchemeEditPluginTest {
    private FormView form;
    private Object algo;
    private Object toLevel;
    private Object supplyToDemand;

    /** Org 1 (the current org) with its algorithm plan and models, the preset dimension, the mappings; a new scheme. */
    @BeforeEach
    void open() {
        new InvpFactorTplEditPluginTest().presets();
        // Same status and org as AC but created a day earlier (86400000 ms); the test expects the
        // form to default to AC, so this older config must not be chosen.
        save("invp_algoconfig", "number", "AC0", "status", "C", "createorg", 1L,
            "createtime", new Date(System.currentTimeMillis() - 86400000L));
        algo = save("invp_algoconfig", "number", "AC", "status", "C", "createorg", 1L).getPkValue();
        model("invp_demand_model", "sm_salorder");
        model("invp_supply_model", "im_inv_realbalance", "pm_purapplybill");
        // A demand-model mapping on bd_material alone; the test expects the default to be the
        // org-and-material mapping saved next, not this one.
        InvpFactorTplEditPluginTest.mapping("invp_demand_model", "bd_material");
        toLevel = InvpFactorTplEditPluginTest.mapping("invp_demand_model", "bos_org", "bd_material");
        supplyToDemand = save("invp_matchmapping_config", "srcentity", "invp_supply_model", "tgtentity", "invp_demand_model").getPkValue();
        form = FormView.open("invp_scheme");
    }

    /**
     * Registers a model for the given business entity with one entryentityds row per source, kept
     * in argument order, and saves it in a single call.
     */
    private static void model(String entity, String... sources) {
        DynamicObject model = create("invp_model_register", "businessentity", entity, "createorg", 1L);
        for (String source : sources) {
            addRow(model, "entryentityds", "srcbillds", source);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
    }

    /**
     * Returns, in row order, the id of the object that field references in each row of the entry,
     * so an equality check covers both the sources and their order.
     */
    private List<String> sources(String entry, String field) {
        return form.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field + ".id"))
                .collect(Collectors.toList());
    }

    @Test
    void newRecordGetsItsAlgorithmPlanModelsAndEntries() {
        assertEquals(algo, form.getModel().getDataEntity().getDynamicObject("algorithmplan").getPkValue());
        assertEquals("invp_demand_model", form.getModel().getDataEntity().getString("demandmodel.businessentity.id"));
        assertEquals(List.of("sm_salorder"), sources("demandparamentry", "demandsrc"));
        assertEquals(List.of("im_inv_realbalance", "pm_purapplybill"), sources("supparamentry", "supplydatasrc"));
        assertEquals("demanddate", form.getModel().getValue("demcolsign", 0));
        assertEquals(toLevel, form.getModel().getDataEntity().getDynamicObject("demtolevelmapping").getPkValue());
        assertEquals(supplyToDemand, form.getModel().getDataEntity().getDynamicObject("suptodemmapping").getPkValue());

        // Clearing the dimension also empties the choices for demtolevelmapping, so that lookup
        // depends on the chosen dimension.
        form.setValue("dimension", null);
        assertNull(form.getModel().getValue("dimension"));
        assertTrue(form.lookup("demtolevelmapping").isEmpty());
    }

    @Test
    void movingTheRealBalanceSupplyRowIsRefused() {
        EntryGrid grid = form.getControl("supparamentry");
        // Row 0 holds im_inv_realbalance, the first supply source; moving it down and moving row 1
        // above it both return null and each add one message.
        grid.selectRows(0);
        assertNull(form.operate("moveentrydown"));
        grid.selectRows(1);
        assertNull(form.operate("moveentryup"));
        assertEquals(List.of("下移失败，即时库存余额表的供应优先级最高。", "上移失败，即时库存余额表的供应优先级最高。"), form.getMessages());
        // Moving row 1 down leaves row 0 in place, so this move goes through.
        assertNotNull(form.operate("moveentrydown"));

        // With row 0's source cleared, the same move succeeds, so the block keys on the source
        // value and not on the row position.
        form.setValue("supplydatasrc", null, 0);
        grid.selectRows(0);
        assertNotNull(form.operate("moveentrydown"));
    }

    @Test
    void saveStoresTheLevelFilterAndReopeningRestoresIt() {
        FilterGrid grid = form.getControl("filtergridap");
        // A filter on the org field is refused while a material filter is taken; the saved filter
        // must come back when the scheme is reopened by pk.
        assertThrows(KDBizException.class, () -> grid.addFilterRow("bos_org.number", "=", "O1"));
        grid.addFilterRow("bd_material.number", "=", "M1");
        form.operate("save");

        FilterGrid reopened = FormView.open("invp_scheme", form.getModel().getDataEntity().getPkValue()).getControl("filtergridap");
        assertEquals("bd_material.number", reopened.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
    }
}
