/*
 * Checks the save validator of invp_dailyavgcomsumption: its match mapping must map each level
 * dimension field, and none of them twice. mapping() stores a config targeting invp_invlevel with
 * one matchentry row per given field.
 */
package kd.scmc.invp.validator;

import static kd.scmc.invp.OpTestData.addRow;
import static kd.scmc.invp.OpTestData.create;
import static kd.scmc.invp.OpTestData.dimension;
import static kd.scmc.invp.OpTestData.errors;
import static kd.scmc.invp.OpTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

class InvpDailyAvgConsumptionMatchMappingSaveValidatorTest {

    private static DynamicObject mapping(String... levelFields) {
        DynamicObject mapping = create("invp_matchmapping_config", "tgtentity", "invp_invlevel");
        for (String field : levelFields) {
            addRow(mapping, "matchentry", "tgtmatchfieldkey", field);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        return mapping;
    }

    @Test
    void theMappingMustCoverEachLevelDimensionFieldOnce() {
        Store.get().clear();
        // The dimension has org, material and material group standard, yet only org and material
        // are required: complete maps no group standard and is still stored.
        DynamicObject dimension = dimension("bos_org", "业务组织", "bd_material", "物料", "bd_materialgroupstandard", "物料分类标准");
        DynamicObject partial = create("invp_dailyavgcomsumption", "dimension", dimension, "matchdimension", mapping("bos_org"));
        DynamicObject twice = create("invp_dailyavgcomsumption", "dimension", dimension,
                "matchdimension", mapping("bos_org", "bd_material", "bos_org"));
        DynamicObject complete = create("invp_dailyavgcomsumption", "dimension", dimension,
                "matchdimension", mapping("bos_org", "entryentity.bd_material"));

        Map<Object, String> errors = errors(OperationServiceHelper.executeOperate("save", "invp_dailyavgcomsumption",
                new Object[] {partial, twice, complete}, null));

        // partial lacks bd_material and gets the missing-field message; twice repeats bos_org in
        // rows 1 and 3, and the message names the later row first.
        assertEquals(Map.of(partial.getPkValue(), "库存水位信息的水位维度“物料”必须在匹配维度映射中配置，请检查后重新录入。",
                twice.getPkValue(), "匹配映射配置：分录第3行与第1重复，请检查。"), errors);
        assertTrue(stored("invp_dailyavgcomsumption", complete.getPkValue()));
    }
}
