/*
 * Exercises the query rule form invp_queryrule. The tests cover the source-field picker, which
 * needs a source entity first, and the dimension-field picker on match rows. They also cover the
 * confirm that guards a source-entity change along with what a Yes clears, and the level tab,
 * which seeds its two fixed rows only once. Every test opens a fresh form on a cleared Store.
 */
package kd.scmc.invp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class InvpQueryRuleEditPluginTest {
    private FormView form;

    @BeforeEach
    void open() {
        Store.get().clear();
        form = FormView.open("invp_queryrule");
    }

    /**
     * Row -1 is passed for a header field such as srcfield; other values are match-row indexes.
     */
    private void pick(String field, int row, String nodeId) {
        form.click(field, row);
        FormView dialog = form.getShownForm();
        dialog.setValue("nodeid", nodeId);
        dialog.click("btnok");
    }

    /**
     * Collects one field from every row of an entry, in row order.
     */
    private List<Object> column(String entry, String field) {
        List<Object> values = new ArrayList<>();
        form.getModel().getEntryEntity(entry).forEach(r -> values.add(r.get(field)));
        return values;
    }

    @Test
    void pickedSourceAndDimensionFieldsWriteTextAndKey() {
        // Clicking before a source entity is chosen only adds a message and opens no dialog.
        form.click("srcfield");
        assertEquals("请先选择“来源实体”。", form.getMessages().get(0));

        form.setValue("srcentity", "invp_invlevel");
        pick("srcfield", -1, "safeinv");
        assertEquals("安全库存", form.getModel().getValue("srcfield"));
        // The picked field's caption goes to srcfield and its key to srcfieldkey.
        assertEquals("safeinv", form.getModel().getValue("srcfieldkey"));

        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("msplan_plan_dimension");
        DynamicObject dimensionRow = dimension.getDynamicObjectCollection("entryentity").addNew();
        dimensionRow.set("associationobject", "bd_material");
        dimensionRow.set("dimensionname", "物料维");
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        form.setValue("leveldimension", dimension.getPkValue());
        form.addRow("matchentry");
        form.setValue("matchtype", "A", 0);
        pick("ldmatchfield", 0, "bd_material");
        // The row shows the dimension's own caption for the field, not the material's name.
        assertEquals("物料维", form.getModel().getValue("ldmatchfield", 0));
        assertEquals("bd_material", form.getModel().getValue("ldmatchfieldkey", 0));
    }

    @Test
    void sourceEntityChangeAsksAndClearsOnYes() {
        form.setValue("srcentity", "invp_invlevel");
        form.setValue("srcfield", "安全库存");
        form.setValue("srcfieldkey", "safeinv");
        form.addRow("orderentry");
        form.setValue("orderfieldkey", "max", 0);
        // Opening the level tab seeds its rows, so a level source key can be set on row 0 before
        // the entity change.
        form.selectTab("tabap", "leveltab");
        form.setValue("levelsrckey", "mainplantype", 0);

        form.setValue("srcentity", "invp_supplyday");
        // No restores invp_invlevel and keeps srcfieldkey.
        form.answer(MessageBoxResult.No);
        assertEquals("invp_invlevel", form.getModel().getDataEntity().getString("srcentity.id"));
        assertEquals("safeinv", form.getModel().getValue("srcfieldkey"));

        form.setValue("srcentity", "invp_supplyday");
        // Yes clears srcfieldkey, leaves one match row and blanks the order row's key to an empty
        // string.
        form.answer(MessageBoxResult.Yes);
        assertEquals("invp_supplyday", form.getModel().getDataEntity().getString("srcentity.id"));
        assertNull(form.getModel().getValue("srcfieldkey"));
        assertEquals(1, form.getModel().getEntryEntity("matchentry").size());
        assertEquals(List.of(""), column("orderentry", "orderfieldkey"));
        // The level rows keep their levelkey values, but both levelsrckey values become null.
        assertEquals(List.of("mainplantype", "dimension"), column("levelentity", "levelkey"));
        assertEquals(2, column("levelentity", "levelsrckey").stream().filter(v -> v == null).count());
    }

    @Test
    void levelTabSeedsItsTwoRowsOnce() {
        form.selectTab("tabap", "leveltab");
        // Selecting the tab a second time adds nothing, so there are still exactly two rows.
        form.selectTab("tabap", "leveltab");
        assertEquals(List.of("计划类型", "库存水位维度"), column("levelentity", "levelfield"));
        assertEquals(List.of("mainplantype", "dimension"), column("levelentity", "levelkey"));
    }
}
