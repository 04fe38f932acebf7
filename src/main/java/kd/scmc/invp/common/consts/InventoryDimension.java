/*
 * Loads a plan dimension by primary key once, in the constructor, and keeps each entry's
 * association object with its dimension name in entry order.
 */
package kd.scmc.invp.common.consts;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper.InvpInvDimensionEntry;

/**
 * 库存水位维度：按主键加载计划维度，取各分录的关联对象与维度名称
 */
public class InventoryDimension {

    /**
     * key:关联对象编码（库存水位上的字段），value:维度名称
     */
    private final Map<String, String> entityToNameMap = new LinkedHashMap<>(8);

    public InventoryDimension(Object dimensionPk) {
        for (InvpInvDimensionEntry entry : MrpMaterialGroupStandardHelper.getInventoryDimensionByPk(dimensionPk)) {
            // A repeated association object keeps its first position but takes the later name.
            entityToNameMap.put(entry.getAssociationobject(), entry.getDimensionname());
        }
    }

    public Map<String, String> getEntityToNameMap() {
        // Returns the internal map itself, so changes made by callers show up here.
        return entityToNameMap;
    }
}
