/*
 * Checks save on invp_safestock_record. Save derives safestockdays and keycol. It refuses a
 * combination of org, material group and plan type that is already stored or appears earlier in
 * the batch. It also refuses a group the org may not use. record() builds an unsaved record on the
 * shared org and dimension, with safestock 100 and consumeperday 3.
 */
package kd.scmc.invp.opplugin;

import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.dimension;
import static kd.scmc.invp.OpTestData.errors;
import static kd.scmc.invp.OpTestData.save;
import static kd.scmc.invp.OpTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

class InvpSafeStockRecSaveOpTest {

    private static final String DUPLICATE = "“业务组织“、“物料分类“、“计划类型“的组合值重复，请至少修改一项。";

    private DynamicObject org;
    private DynamicObject dimension;

    private DynamicObject record(DynamicObject group, String planType) {
        return create("invp_safestock_record", "bos_org", org, "dimension", dimension, "bd_materialgroup", group,
                "plantype", planType, "safestock", 100, "consumeperday", 3);
    }

    @Test
    void storesDaysAndKeyAndRefusesRepeatedCombinations() {
        Store.get().clear();
        org = save("bos_org", "number", "O1");
        DynamicObject group = save("bd_materialgroup", "number", "G1");
        DynamicObject unusedGroup = save("bd_materialgroup", "number", "G2");
        // Only G1 gets a detail row linking it to a material of O1; G2 has none, and the record on
        // G2 is expected to be refused for permission.
        save("bd_materialgroupdetail", "material", save("bd_material", "number", "M1", "createorg", org), "group", group);
        dimension = dimension("bos_org", "业务组织", "bd_materialgroup", "物料分类");
        DynamicObject first = record(group, "A");

        assertTrue(OperationServiceHelper.executeOperate("save", "invp_safestock_record", new Object[] {first}, null).isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "invp_safestock_record");
        // 100 / 3 = 33.333..., kept at two decimals.
        assertEquals(new BigDecimal("33.33"), stored.getBigDecimal("safestockdays").stripTrailingZeros());
        // The key joins group pk, org pk and plan type with underscores, in that order.
        assertEquals(group.getPkValue() + "_" + org.getPkValue() + "_A", stored.getString("keycol"));

        DynamicObject again = record(group, "A");
        DynamicObject twin1 = record(group, "B");
        DynamicObject twin2 = record(group, "B");
        DynamicObject notPermitted = record(unusedGroup, "B");
        Map<Object, String> errors = errors(OperationServiceHelper.executeOperate("save", "invp_safestock_record",
                new Object[] {again, twin1, twin2, notPermitted}, null));

        // again collides with the stored first record; of the twins only twin2 is refused and
        // twin1 is stored, so within a batch the first occurrence wins.
        assertEquals(Map.of(again.getPkValue(), DUPLICATE, twin2.getPkValue(), DUPLICATE,
                notPermitted.getPkValue(), "业务组织 “O1” 没有权限使用编码为 “G2” 的 “物料分类” 基础资料。\n"), errors);
        assertTrue(stored("invp_safestock_record", twin1.getPkValue()));
        // A stored record saved again unchanged does not collide with itself.
        assertTrue(OperationServiceHelper.executeOperate("save", "invp_safestock_record", new Object[] {stored}, null).isSuccess());
    }
}
