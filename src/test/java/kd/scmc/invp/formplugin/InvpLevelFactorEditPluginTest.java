/*
 * Exercises the level-factor form invp_levelfactor. Each plan-type flag adds or removes its own
 * entry rows, and preset rows lock their own flag and fields. The relfield picker dialog offers
 * the level fields that belong to the row and writes the picked key and caption back to the row
 * clicked. Every test starts from a cleared Store.
 */
package kd.scmc.invp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class InvpLevelFactorEditPluginTest {
    @BeforeEach
    void clear() {
        Store.get().clear();
    }

    /**
     * Reads one property from every row, in row order, so whole columns can be compared at once.
     */
    private static List<String> column(DynamicObjectCollection rows, String key) {
        List<String> values = new ArrayList<>();
        rows.forEach(r -> values.add(r.getString(key)));
        return values;
    }

    @Test
    void planTypeFlagAddsAndRemovesItsRows() {
        FormView form = FormView.open("invp_levelfactor");
        form.setValue("isreorderpoint", true);
        form.setValue("ismaxandmin", true);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("entryentity");
        // Each flag adds two rows, one for invp_invlevel and one for invp_invleveldata, in the
        // order the flags were set.
        assertEquals(List.of("A", "A", "B", "B"), column(rows, "plantype"));
        assertEquals(List.of("invp_invlevel", "invp_invleveldata", "invp_invlevel", "invp_invleveldata"),
                column(rows, "relentity.id"));

        form.setValue("isreorderpoint", false);
        // Turning a flag off removes only that flag's rows; the B rows stay.
        assertEquals(List.of("B", "B"), column(form.getModel().getEntryEntity("entryentity"), "plantype"));
    }

    @Test
    void presetRowsAndTheirFlagsAreLocked() {
        DynamicObject factor = BusinessDataServiceHelper.newDynamicObject("invp_levelfactor");
        factor.set("isreorderpoint", true);
        factor.set("ismaxandmin", true);
        DynamicObjectCollection rows = factor.getDynamicObjectCollection("entryentity");
        DynamicObject preset = rows.addNew();
        preset.set("plantype", "A");
        // Only the A row is preset; the B row is ordinary, which lets the test compare a locked
        // row with an editable one.
        preset.set("entrypreset", true);
        rows.addNew().set("plantype", "B");
        SaveServiceHelper.save(new DynamicObject[] {factor});

        FormView form = FormView.open("invp_levelfactor", factor.getPkValue());
        // The reorder-point flag is locked because its A row is preset; the max-min flag has no
        // preset row and stays editable.
        assertFalse(form.isEnable("isreorderpoint"));
        assertTrue(form.isEnable("ismaxandmin"));
        // The preset row's relfield and ismustinput are locked, while row 1 stays editable.
        assertFalse(form.isEnable("relfield", 0));
        assertFalse(form.isEnable("ismustinput", 0));
        assertTrue(form.isEnable("relfield", 1));
    }

    @Test
    void relatedFieldOfTheLevelIsPickedFromItsFactorPanel() {
        FormView form = FormView.open("invp_levelfactor");
        // Setting the flag creates the rows that the relfield clicks below rely on.
        form.setValue("isfixedperiod", true);
        form.click("relfield", 0);
        FormView dialog = form.getShownForm();
        // The dialog receives its field tree as JSON in the treenodes custom parameter; the root's
        // children are the offered fields.
        TreeNode root = SerializationUtils.fromJsonString(dialog.getFormShowParameter().getCustomParam("treenodes"),
                TreeNode.class);
        Set<String> offered = new HashSet<>();
        root.getChildren().forEach(n -> offered.add(n.getId()));
        assertTrue(offered.contains("orderperiod"));
        // The level's factor field orderperiod is offered; the dimension field bd_material is not.
        assertFalse(offered.contains("bd_material"));

        dialog.setValue("nodeid", "orderperiod");
        dialog.click("btnok");
        assertEquals("orderperiod", form.getModel().getValue("relfieldkey", 0));
        // The key and the caption both land on the row that was clicked.
        assertEquals("订货周期", form.getModel().getValue("relfield", 0));

        form.setValue("relfield", "", 0);
        // Blanking the caption text also clears the stored key, to null.
        assertNull(form.getModel().getValue("relfieldkey", 0));

        form.click("relfield", 1);
        dialog = form.getShownForm();
        dialog.setValue("nodeid", "max");
        dialog.click("btnok");
        assertEquals("max", form.getModel().getValue("relfieldkey", 1));

        int row = form.addRow("entryentity");
        form.click("relfield", row);
        // A row added by hand opens no dialog, so only the two dialogs from the earlier clicks are
        // counted.
        assertEquals(2, form.getShownForms().size());
    }
}
