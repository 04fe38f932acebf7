/*
 * Drives the calculation-rule configuration form invp_calrulecfg through FormView. The tests cover
 * the default dimension of a new record, the levelfactor lookup filtered by plan type, and the
 * confirm that guards a createorg change. They also cover the query scheme filled on a rule row
 * and the formula dialog whose result lands on the row it was opened from. Every test starts from
 * a cleared Store holding the preset dimension, one reorder-point factor and one max-min factor,
 * with the form open and one rule row added.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;
import kd.scmc.invp.common.helper.InvpCalcRuleHelper;

class InvpCalcRuleCfgEditPluginTest {
    /**
     * Opened fresh for each test by the setup method.
     */
    private FormView form;
    /**
     * Kept so tests can compare primary keys and build formula keys from it.
     */
    private DynamicObject reorderFactor;

    @BeforeEach
    void open() {
        Store.get().clear();
        save("msplan_plan_dimension", "id", InvpFactorTplEditPluginTest.PRESET_DIMENSION, "number", "DIM");
        // Only this factor carries isreorderpoint, so it is the one plan type A must offer; the
        // ismaxandmin factor is there to be filtered out.
        reorderFactor = save("invp_levelfactor", "name", "安全库存", "isreorderpoint", true, "enable", true);
        save("invp_levelfactor", "name", "最高库存", "ismaxandmin", true, "enable", true);
        form = FormView.open("invp_calrulecfg");
        // Row 0 exists so the row-indexed setValue calls have a target.
        form.addRow("calcruleentry");
    }

    @Test
    void newRecordGetsTheDefaultDimensionAndTheFactorLookupFiltersByPlanType() {
        assertEquals(InvpFactorTplEditPluginTest.PRESET_DIMENSION,
                ((DynamicObject) form.getModel().getValue("dimension")).getPkValue());
        form.setValue("plantype", "A");
        // Of the two enabled factors, plan type A offers only the reorder-point one.
        List<DynamicObject> offered = form.lookup("levelfactor", 0);
        assertEquals(1, offered.size());
        assertEquals(reorderFactor.getPkValue(), offered.get(0).getPkValue());
    }

    @Test
    void orgChangeAsksAndClearsTheRuleRowsOnYes() {
        Object org1 = save("bos_org", "number", "O1").getPkValue();
        Object org2 = save("bos_org", "number", "O2").getPkValue();
        form.setValue("createorg", org1);
        form.setValue("levelfactor", reorderFactor.getPkValue(), 0);
        // The first createorg set, made while the org is still empty, raises no confirm even after
        // a rule row is filled.
        assertTrue(form.getConfirms().isEmpty());

        form.setValue("createorg", org2);
        // Answering No puts org1 back and leaves row 0's factor untouched.
        form.answer(MessageBoxResult.No);
        assertEquals(org1, ((DynamicObject) form.getModel().getValue("createorg")).getPkValue());
        assertEquals(reorderFactor.getPkValue(), ((DynamicObject) form.getModel().getValue("levelfactor", 0)).getPkValue());

        form.setValue("createorg", org2);
        assertEquals("更改“创建组织、计划类型”将清空计算规则数据，确定更改？", form.getConfirms().get(0).message);
        // Yes keeps org2 and cuts the rule rows back to a single blank row: the size is 1 and the
        // factor is null.
        form.answer(MessageBoxResult.Yes);
        assertEquals(org2, ((DynamicObject) form.getModel().getValue("createorg")).getPkValue());
        assertEquals(1, form.getModel().getEntryEntity("calcruleentry").size());
        assertNull(form.getModel().getValue("levelfactor", 0));
    }

    @Test
    void manualRowGetsTheNewestMatchingQuerySchemeOfTheOrg() {
        Object org = save("bos_org", "number", "O1").getPkValue();
        Object[] scheme = {"enable", "1", "createorg", org, "plantype", "A", "leveldimension",
            InvpFactorTplEditPluginTest.PRESET_DIMENSION, "levelfactor", reorderFactor};
        // This scheme is given a createtime one day in the past, so the second scheme, saved
        // without an explicit createtime, is expected to be the newer one.
        save("invp_queryschema", ArrayUtils.addAll(scheme, "createtime", new Date(System.currentTimeMillis() - 86400000L)));
        Object newest = save("invp_queryschema", scheme).getPkValue();
        form.setValue("createorg", org);
        form.setValue("plantype", "A");
        form.setValue("levelfactor", reorderFactor.getPkValue(), 0);
        // Both schemes match org, plan type, dimension and factor. Once all of these and caltype B
        // are set, only createtime separates them, and the row must hold the newer scheme.
        form.setValue("caltype", "B", 0);
        assertEquals(newest, ((DynamicObject) form.getModel().getValue("queryscheme", 0)).getPkValue());
    }

    @Test
    void theFormulaDialogsResultLandsOnItsRow() {
        form.setValue("plantype", "A");
        form.addRow("calcruleentry");
        // The factor goes on row 1 only, so row 0 can later show that the dialog result did not
        // spill onto it.
        form.setValue("levelfactor", reorderFactor.getPkValue(), 1);

        form.click("calcrule", 1);
        FormView dialog = form.getShownForm();
        // The expression is written with the factor key from InvpCalcRuleHelper.getFactorKey. The
        // row's calcrule text shows the factor's name in its place.
        dialog.setValue("fexpression", InvpCalcRuleHelper.getFactorKey(reorderFactor.getPkValue()) + " * 2");
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        assertEquals("安全库存 * 2", form.getModel().getValue("calcrule", 1));
        // calcrulejson_tag holds the serialized rule, which keeps the expression's tail.
        assertTrue(((String) form.getModel().getValue("calcrulejson_tag", 1)).contains("* 2"));
        // The untouched row 0 still has an empty string, not null.
        assertEquals("", form.getModel().getValue("calcrule", 0));
    }
}
