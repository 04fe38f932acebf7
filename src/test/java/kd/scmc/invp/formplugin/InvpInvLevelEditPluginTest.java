/*
 * Exercises the inventory-level form invp_invlevel. The tests cover which factor fields show for
 * each main plan type, the confirm that guards a plan-type change, and how a chosen dimension
 * reveals its base-data fields with captions. They also cover the factor values the form derives
 * from one another for each plan type, and the material lookup narrowed by org and group. factor()
 * registers an enabled level factor that lists the level fields it shows for one plan type.
 * dimension() saves a dimension from entity and caption pairs, and open() switches a new form to a
 * plan type and confirms the switch.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;
import kd.scmc.invp.common.helper.PlanTypeHelper;

class InvpInvLevelEditPluginTest {
    @BeforeEach
    void clear() {
        Store.get().clear();
    }


    private static void factor(String planType, String... fields) {
        DynamicObject factor = BusinessDataServiceHelper.newDynamicObject("invp_levelfactor");
        // The plan type is turned into the factor's flag field by PlanTypeHelper.getFieldName, so
        // this factor is the one the form finds for that plan type.
        factor.set(PlanTypeHelper.getFieldName(planType), true);
        factor.set("enable", true);
        for (String field : fields) {
            DynamicObject row = factor.getDynamicObjectCollection("entryentity").addNew();
            row.set("relentity", "invp_invlevel");
            row.set("plantype", planType);
            row.set("relfieldkey", field);
            // Each listed level field becomes a visible factor row for invp_invlevel under this
            // plan type.
            row.set("isshow", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {factor});
    }

    /**
     * Arguments are read as entity and caption pairs, so an even count is expected.
     */
    private static Object dimension(String... entitiesAndNames) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("msplan_plan_dimension");
        for (int i = 0; i < entitiesAndNames.length; i += 2) {
            DynamicObject row = dimension.getDynamicObjectCollection("entryentity").addNew();
            row.set("associationobject", entitiesAndNames[i]);
            row.set("dimensionname", entitiesAndNames[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {dimension});
        return dimension.getPkValue();
    }

    private static FormView open(String planType) {
        FormView form = FormView.open("invp_invlevel");
        form.setValue("mainplantype", planType);
        // Changing mainplantype asks first; Yes is answered here so the new type takes effect.
        form.answer(MessageBoxResult.Yes);
        return form;
    }

    private static void assertValue(long expected, FormView form, String key) {
        // compareTo is used instead of equals so a different BigDecimal scale, such as 10 against
        // 10.00, still matches; the key labels a failure.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) form.getModel().getValue(key)), key);
    }

    @Test
    void planTypeChangeAsksThenClearsAndShowsOrRestores() {
        factor("A", "reorder", "dailyconsume");
        factor("B", "max", "min", "dailyconsume");
        FormView form = FormView.open("invp_invlevel");
        // A new form opens as plan type A, so only A's factor fields are visible.
        assertTrue(form.isVisible("reorder"));
        assertFalse(form.isVisible("max"));
        form.setValue("dailyconsume", 10);

        form.setValue("mainplantype", "B");
        // No keeps plan type A and the dailyconsume value of 10.
        form.answer(MessageBoxResult.No);
        assertEquals("A", form.getModel().getValue("mainplantype"));
        assertValue(10, form, "dailyconsume");

        form.setValue("mainplantype", "B");
        assertEquals("更改“计划类型”将清空库存水位因子数据，确定更改？", form.getConfirms().get(0).message);
        // Yes resets dailyconsume to 0, shows B's max field, and hides and disables A's reorder
        // field.
        form.answer(MessageBoxResult.Yes);
        assertValue(0, form, "dailyconsume");
        assertTrue(form.isVisible("max"));
        assertFalse(form.isVisible("reorder"));
        assertFalse(form.isEnable("reorder"));
    }

    @Test
    void dimensionShowsItsBaseFieldsWithTheirCaptions() {
        FormView form = FormView.open("invp_invlevel");
        assertFalse(form.isVisible("bos_org"));
        // invp_supplyday is not a level field, so only org and material appear, and a message
        // reports the unsupported dimension.
        form.setValue("dimension", dimension("bos_org", "库存组织维", "bd_material", "物料维", "invp_supplyday", "供应日维"));

        FieldEdit org = form.getControl("bos_org");
        assertTrue(form.isVisible("bos_org"));
        assertEquals("库存组织维", org.getCaption().getLocaleValue());
        // Fields revealed by a dimension take its caption and become mandatory.
        assertTrue(org.isMustInput());
        assertTrue(form.isVisible("bd_material"));
        // Fields outside the dimension, such as the warehouse, stay hidden.
        assertFalse(form.isVisible("bd_warehouse"));
        assertEquals(List.of("库存水位信息不支持供应日维的维度，请重新设置"), form.getMessages());
    }

    @Test
    void factorsAreComputedByPlanType() {
        FormView a = FormView.open("invp_invlevel");
        a.setValue("safeinv", 5);
        a.setValue("dailyconsume", 10);
        a.setValue("preprocessingtime", 1);
        a.setValue("deliverytime", 1);
        a.setValue("postprocessingtime", 1);
        assertValue(3, a, "leadtime");
        // Plan type A: leadtime is 1 + 1 + 1 = 3 and reorder is safeinv + dailyconsume × leadtime
        // = 5 + 10 × 3 = 35.
        assertValue(35, a, "reorder");

        FormView b = open("B");
        b.setValue("dailyconsume", 10);
        b.setValue("tgtinvdays", 30);
        b.setValue("leadtime", 3);
        b.setValue("safeinv", 5);
        // Plan type B: max is dailyconsume × tgtinvdays = 10 × 30 = 300 and min is 5 + 10 × 3 =
        // 35.
        assertValue(300, b, "max");
        assertValue(35, b, "min");
        b.setValue("max", 600);
        // Editing max works backwards: dailyconsume becomes 600 / 30 = 20.
        assertValue(20, b, "dailyconsume");

        List<Object> everyDay = new ArrayList<>();
        for (int day = 1; day <= 7; day++) {
            // One supply day is saved for each value 1 to 7, all with supply type A, so the level
            // below supplies on every day.
            everyDay.add(save("invp_supplyday", "value", day, "supplytype", "A").getPkValue());
        }
        FormView d = open("D");
        d.setValue("supplytype", "A");
        d.setValue("supplyday", everyDay);
        d.setValue("safeinvdays", 2);
        d.setValue("leadtime", 3);
        // Supplying every day gives orderperiod 1; the expected values fit urgentinvdays =
        // safeinvdays + leadtime (2 + 3 = 5) and tgtinvdays = urgentinvdays + orderperiod (5 + 1 =
        // 6).
        assertValue(1, d, "orderperiod");
        assertValue(5, d, "urgentinvdays");
        assertValue(6, d, "tgtinvdays");
    }

    @Test
    void materialLookupFollowsOrgAndGroup() {
        Object org = save("bos_org", "number", "O1").getPkValue();
        Object otherOrg = save("bos_org", "number", "O2").getPkValue();
        DynamicObject inGroup = save("bd_material", "number", "M1", "createorg", org);
        save("bd_material", "number", "M2", "createorg", org);
        DynamicObject otherOrgMaterial = save("bd_material", "number", "M3", "createorg", otherOrg);
        Object standard = save("bd_materialgroupstandard", "number", "S").getPkValue();
        Object group = save("bd_materialgroup", "number", "G", "standard", standard).getPkValue();
        save("bd_materialgroupdetail", "material", inGroup, "group", group);
        // M3 is in the group but belongs to the other org, and M2 belongs to the org but is in no
        // group, so each fails one of the two conditions.
        save("bd_materialgroupdetail", "material", otherOrgMaterial, "group", group);
        FormView form = FormView.open("invp_invlevel");
        form.setValue("dimension", dimension("bos_org", "组织", "bd_materialgroupstandard", "分类标准",
                "bd_materialgroup", "分类", "bd_material", "物料"));
        // With no org and no group chosen yet, the lookup offers nothing.
        assertTrue(form.lookup("bd_material").isEmpty());

        form.setValue("bos_org", org);
        form.setValue("bd_materialgroupstandard", standard);
        form.setValue("bd_materialgroup", group);
        // Only M1 passes both the org filter and the group filter.
        List<DynamicObject> offered = form.lookup("bd_material");
        assertEquals(1, offered.size());
        assertEquals("M1", offered.get(0).getString("number"));
    }
}
