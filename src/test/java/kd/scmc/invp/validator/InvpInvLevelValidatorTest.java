/*
 * Checks the invp_invlevel validators on save and submit for an org-and-warehouse dimension. setUp
 * stores org O1, its warehouse W1 and the dimension. level() builds an unsaved level on them and
 * then sets the given field/value pairs, which must come in an even count.
 */
package kd.scmc.invp.validator;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.dimension;
import static kd.scmc.invp.OpTestData.errors;
import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

class InvpInvLevelValidatorTest {

    private DynamicObject org;
    private DynamicObject warehouse;
    private DynamicObject dimension;

    @BeforeEach
    void setUp() {
        Store.get().clear();
        org = save("bos_org", "number", "O1");
        warehouse = save("bd_warehouse", "number", "W1", "createorg", org);
        dimension = dimension("bos_org", "库存组织", "bd_warehouse", "仓库");
    }

    private DynamicObject level(String status, String planType, DynamicObject wh, Object... values) {
        DynamicObject level = create("invp_invlevel", "status", status, "mainplantype", planType, "dimension", dimension,
                "bos_org", org, "bd_warehouse", wh);
        for (int i = 0; i < values.length; i += 2) {
            level.set((String) values[i], values[i + 1]);
        }
        return level;
    }

    @Test
    void saveTakesOnlyACompleteDraft() {
        // Status C is not a draft, and an empty warehouse fails the required-field check; the
        // complete draft saves and keeps status A.
        DynamicObject audited = level("C", "A", warehouse);
        DynamicObject noWarehouse = level("A", "A", null);
        DynamicObject draft = level("A", "A", warehouse);

        Map<Object, String> errors = errors(OperationServiceHelper.executeOperate("save", "invp_invlevel",
                new Object[] {audited, noWarehouse, draft}, null));

        assertEquals(Map.of(audited.getPkValue(), "只有暂存的数据才能保存。",
                noWarehouse.getPkValue(), "请按要求填写“\"仓库\"”。"), errors);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(draft.getPkValue(), "invp_invlevel").getString("status"));
    }

    @Test
    void submitChecksRangesAndZeroesWhatThePlanTypeDoesNotUse() {
        // Factor F1 shows reorder on levels of plan type A and makes it required.
        DynamicObject factor = create("invp_levelfactor", "number", "F1", "enable", true, "isreorderpoint", true);
        addRow(factor, "entryentity", "relentity", "invp_invlevel", "plantype", "A", "relfieldkey", "reorder",
                "isshow", true, "ismustinput", true);
        SaveServiceHelper.save(new DynamicObject[] {factor});
        // Plan type A keeps reorder 5 but has max and min zeroed on submit, and its status becomes
        // B.
        DynamicObject reorder = level("A", "A", warehouse, "reorder", 5, "max", 7, "min", 3);
        // Plan type B checks max against min: 5 < 10 is refused.
        DynamicObject maxBelowMin = level("A", "B", warehouse, "max", 5, "min", 10);
        // The warehouse belongs to a newly saved org; this level also has no reorder, so its two
        // messages are joined by a newline.
        DynamicObject foreign = level("A", "A", save("bd_warehouse", "number", "W2", "createorg", save("bos_org")));
        // Supply type B on plan type D, with a supply day saved with only a number and no value,
        // is refused with the monthly 1~28 range message.
        DynamicObject monthlyOnAWeekDay = level("A", "D", warehouse, "supplytype", "B");
        monthlyOnAWeekDay.getDynamicObjectCollection("supplyday").addNew().set("fbasedataid", save("invp_supplyday", "number", "z1"));

        Map<Object, String> errors = errors(OperationServiceHelper.executeOperate("submit", "invp_invlevel",
                new Object[] {reorder, maxBelowMin, foreign, monthlyOnAWeekDay}, null));

        assertEquals(Map.of(maxBelowMin.getPkValue(), "最大库存必须大于或等于最小库存。",
                monthlyOnAWeekDay.getPkValue(), "补货周期类型=月，范围为1~28。",
                foreign.getPkValue(), "业务组织无对应仓库的使用权限，请检查数据。\n字段“再订货点”值需要大于0，小于999999999。"), errors);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(reorder.getPkValue(), "invp_invlevel");
        assertEquals("B", stored.getString("status"));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored.getBigDecimal("max")));
        assertEquals(0, BigDecimal.ZERO.compareTo(stored.getBigDecimal("min")));
        assertEquals(0, new BigDecimal(5).compareTo(stored.getBigDecimal("reorder")));
    }
}
