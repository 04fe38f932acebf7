/*
 * Exercises the scheme forms invp_dailyavgcomsumption and invp_safestock_scheme. The tests cover
 * the default match mapping and model picked for a new record, and the confirm that guards a
 * dimension change along with what a Yes clears. They also cover storing and restoring the range
 * filter grid, and planner and plan group excluding each other. Each test starts with org 1 and
 * the preset dimension, whose rows are org, material and material group standard. mapping() then
 * adds match configs from invp_invlevel to a model, giving the form several candidates to choose
 * among.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

/** The daily-average-consumption and safe-stock scheme forms (InvpFactorTplEditPlugin through its subclasses). */
class InvpFactorTplEditPluginTest {
    /** The preset level dimension, every scheme's default; org 1 is the user's current org. */
    static final long PRESET_DIMENSION = 1311539027186299904L;

    @BeforeEach
    void presets() {
        Store.get().clear();
        // The fixed id 1 lets model registers saved with createorg 1L refer to this org.
        save("bos_org", "id", 1L, "number", "O1", "name", "组织1");
        // create builds the dimension without storing it, so its rows are added before the single
        // save below.
        DynamicObject dimension = create("msplan_plan_dimension", "id", PRESET_DIMENSION, "number", "DIM");
        addRow(dimension, "entryentity", "associationobject", "bos_org", "dimensionname", "库存组织");
        addRow(dimension, "entryentity", "associationobject", "bd_material", "dimensionname", "物料");
        addRow(dimension, "entryentity", "associationobject", "bd_materialgroupstandard", "dimensionname", "分类标准");
        SaveServiceHelper.save(new DynamicObject[] {dimension});
    }

    /** A stored mapping from the level to the model over these level fields. */
    static Object mapping(String model, String... levelFields) {
        DynamicObject mapping = create("invp_matchmapping_config", "srcentity", "invp_invlevel", "tgtentity", model);
        for (String field : levelFields) {
            // Each level field becomes one match row, with the same key on the source and target
            // side and match type A.
            addRow(mapping, "matchentry", "srcmatchfieldkey", field, "tgtmatchfieldkey", field, "matchtype", "A");
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return mapping.getPkValue();
    }

    /**
     * Returns null for an empty field, so cleared references can be checked with assertNull.
     */
    private static Object pk(FormView form, String key) {
        DynamicObject value = (DynamicObject) form.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void newRecordGetsTheDefaultMappingAndModel() {
        mapping("invp_safestock_model", "bos_org", "bd_material");
        mapping("invp_dac_model", "bd_material");
        // Two dac mappings exist, and the form must pick the one over both org and material, not
        // the material-only one; the safe-stock mapping has another target model and must be
        // ignored.
        Object full = mapping("invp_dac_model", "bos_org", "bd_material");
        // A register for another business entity is saved first, so the model must be chosen by
        // businessentity rather than taken as the first row.
        save("invp_model_register", "businessentity", "invp_demand_model", "createorg", 1L);
        Object model = save("invp_model_register", "businessentity", "invp_dac_model", "createorg", 1L).getPkValue();

        FormView form = FormView.open("invp_dailyavgcomsumption");
        assertEquals(full, pk(form, "matchdimension"));
        assertEquals(model, pk(form, "consumptionmodel"));
        assertFalse(form.isVisible("matchdimension"));
        // matchdimension stays hidden until the fieldshow toolbar item is clicked.
        form.itemClick("tbmain", "fieldshow");
        assertTrue(form.isVisible("matchdimension"));
    }

    @Test
    void dimensionChangeAsksAndClearsOnYes() {
        Object full = mapping("invp_safestock_model", "bos_org", "bd_material");
        Object materialOnly = mapping("invp_safestock_model", "bd_material");
        // The second dimension has only a material row, so after a switch the default mapping
        // should become the material-only one.
        DynamicObject other = create("msplan_plan_dimension", "number", "DIM2");
        addRow(other, "entryentity", "associationobject", "bd_material", "dimensionname", "物料");
        SaveServiceHelper.save(new DynamicObject[] {other});
        FormView form = FormView.open("invp_safestock_scheme");
        assertEquals(full, pk(form, "demmapping"));
        // calcrule is filled only so the Yes branch can be seen clearing it.
        form.setValue("calcrule", save("invp_calrulecfg", "number", "R1").getPkValue());

        form.setValue("dimension", other.getPkValue());
        assertEquals("更改“库存水位维度”将清空“计划范围过滤条件和匹配维度映射”的数据，确定更改？", form.getConfirms().get(0).message);
        // No restores both the preset dimension and the mapping that went with it.
        form.answer(MessageBoxResult.No);
        assertEquals(PRESET_DIMENSION, pk(form, "dimension"));
        assertEquals(full, pk(form, "demmapping"));

        form.setValue("dimension", other.getPkValue());
        // Yes clears calcrule and re-picks demmapping for the new dimension, which is the
        // material-only mapping.
        form.answer(MessageBoxResult.Yes);
        assertNull(form.getModel().getValue("calcrule"));
        assertEquals(materialOnly, pk(form, "demmapping"));

        // Clearing the dimension also asks first. After Yes, the demmapping lookup returns null
        // and the last message asks for a dimension first.
        form.setValue("dimension", null);
        form.answer(MessageBoxResult.Yes);
        assertNull(pk(form, "dimension"));
        assertNull(form.lookup("demmapping"));
        assertEquals("请先选择“库存水位维度”。", form.getMessages().get(form.getMessages().size() - 1));
    }

    @Test
    void saveStoresTheRangeFilterAndReopeningRestoresIt() {
        mapping("invp_dac_model", "bos_org", "bd_material");
        FormView form = FormView.open("invp_dailyavgcomsumption");
        FilterGrid grid = form.getControl("selectrule");
        // The grid refuses a filter on the org field with KDBizException but accepts one on the
        // material field.
        assertThrows(KDBizException.class, () -> grid.addFilterRow("bos_org.number", "=", "O1"));
        grid.addFilterRow("bd_material.number", "=", "M1");

        // Saving writes the grid state as JSON to selectrulejson_tag and a readable formula to
        // selectruleformula_tag, for example (bd_material.number = 'M1').
        assertTrue(form.operate("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(),
                "invp_dailyavgcomsumption");
        assertTrue(stored.getString("selectrulejson_tag").contains("\"bd_material.number\""));
        assertEquals("(bd_material.number = 'M1')", stored.getString("selectruleformula_tag"));
        // Reopening the stored record by primary key rebuilds the grid with the saved row value
        // M1.
        FilterGrid reopened = FormView.open("invp_dailyavgcomsumption", stored.getPkValue()).getControl("selectrule");
        assertEquals("M1", reopened.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue().get(0));
    }

    @Test
    void plannerAndPlanGroupExcludeEachOther() {
        Object planner = save("bd_operator", "number", "P1").getPkValue();
        Object group = save("bd_operatorgroup", "number", "G1").getPkValue();
        FormView form = FormView.open("invp_dailyavgcomsumption");
        form.setValue("plangroup", group);
        // No planner is set yet, so filling the plan group alone raises no confirm.
        assertTrue(form.getConfirms().isEmpty());

        form.setValue("planner", planner);
        assertEquals("确定要依据计划员确认计划范围吗？此操作将清空计划组的信息。", form.getConfirms().get(0).message);
        // Once the plan group is filled, setting a planner asks first, and Yes empties plangroup.
        form.answer(MessageBoxResult.Yes);
        assertTrue(form.getModel().getDataEntity().getDynamicObjectCollection("plangroup").isEmpty());

        form.setValue("plangroup", group);
        // The reverse order also asks, and No leaves the group empty and the single planner in
        // place.
        form.answer(MessageBoxResult.No);
        assertTrue(form.getModel().getDataEntity().getDynamicObjectCollection("plangroup").isEmpty());
        assertEquals(1, form.getModel().getDataEntity().getDynamicObjectCollection("planner").size());
    }
}
