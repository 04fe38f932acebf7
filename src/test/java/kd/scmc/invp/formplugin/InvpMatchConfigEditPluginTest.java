/*
 * Exercises the match mapping configuration form invp_matchmapping_config, opened with target
 * entity invp_invlevel and one match row. The tests cover the confirm that guards a target-entity
 * change and the field picker, which writes caption and key to the row and refuses an entity node.
 * They also cover the field tree offered when matching by group.
 */
package kd.scmc.invp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class InvpMatchConfigEditPluginTest {
    /**
     * Rebuilt for each test by the setup method, with the target entity and one match row already
     * in place.
     */
    private FormView form;

    @BeforeEach
    void openWithTarget() {
        Store.get().clear();
        form = FormView.open("invp_matchmapping_config");
        form.setValue("tgtentity", "invp_invlevel");
        form.addRow("matchentry");
    }

    /**
     * Clicks the field on row 0, chooses a tree node in the dialog and confirms with OK.
     */
    private void pick(String field, String nodeId) {
        form.click(field, 0);
        FormView dialog = form.getShownForm();
        dialog.setValue("nodeid", nodeId);
        dialog.click("btnok");
    }

    @Test
    void entityChangeAsksAndClearsRowsOnYes() {
        // Setting the target entity on a fresh form, with no row filled, asked nothing.
        assertTrue(form.getConfirms().isEmpty());
        form.setValue("tgtmatchfieldkey", "bd_material", 0);

        form.setValue("tgtentity", "invp_supplyday");
        assertEquals("更改“目标实体”将清空字段映射分录行的数据，确认更改？", form.getConfirms().get(0).message);
        // No restores invp_invlevel and keeps the row's key.
        form.answer(MessageBoxResult.No);
        assertEquals("invp_invlevel", form.getModel().getDataEntity().getString("tgtentity.id"));
        assertEquals("bd_material", form.getModel().getValue("tgtmatchfieldkey", 0));

        form.setValue("tgtentity", "invp_supplyday");
        // Yes switches the entity and cuts the rows back to one, with an empty-string key.
        form.answer(MessageBoxResult.Yes);
        assertEquals("invp_supplyday", form.getModel().getDataEntity().getString("tgtentity.id"));
        assertEquals(1, form.getModel().getEntryEntity("matchentry").size());
        assertEquals("", form.getModel().getValue("tgtmatchfieldkey", 0));
    }

    @Test
    void pickedFieldLandsOnTheRowAndAnEntityNodeIsRefused() {
        form.setValue("matchtype", "A", 0);
        // Picking the entity node itself is refused with a message, and the key stays null.
        pick("tgtmatchfield", "invp_invlevel");
        assertEquals("请选择具体的字段。", form.getMessages().get(0));
        assertNull(form.getModel().getValue("tgtmatchfieldkey", 0));

        pick("tgtmatchfield", "bd_material");
        // A field node writes its caption to tgtmatchfield and its key to tgtmatchfieldkey.
        assertEquals("物料", form.getModel().getValue("tgtmatchfield", 0));
        assertEquals("bd_material", form.getModel().getValue("tgtmatchfieldkey", 0));
    }

    @Test
    void groupMatchOffersTheFieldsOfItsDataAndGroupObjects() {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("mpscmm_groupregister");
        // The group register pairs a data object with its group object; match type B on the row
        // points at it.
        group.set("dataobj", "bd_material");
        group.set("groupobj", "bd_materialgroup");
        SaveServiceHelper.save(new DynamicObject[] {group});
        form.setValue("matchtype", "B", 0);
        form.setValue("matchgroup", group.getPkValue(), 0);

        form.click("tgtmatchfield", 0);
        TreeNode root = SerializationUtils.fromJsonString(
                form.getShownForm().getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
        Set<String> offered = new HashSet<>();
        root.getChildren().forEach(n -> offered.add(n.getId()));
        // The offered tree holds exactly the register's data object and group object.
        assertEquals(Set.of("bd_material", "bd_materialgroup"), offered);
    }
}
