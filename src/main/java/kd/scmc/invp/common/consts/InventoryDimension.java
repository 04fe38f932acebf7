package kd.scmc.invp.common.consts;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存水位维度：按主键加载计划维度，取各分录的关联对象与维度名称
 */
public class InventoryDimension {

    /**
     * key:关联对象编码（库存水位上的字段），value:维度名称
     */
    private final Map<String, String> entityToNameMap = new LinkedHashMap<>(8);

    public InventoryDimension(Object dimensionPk) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk, "msplan_plan_dimension",
                "entryentity.dimensionname,entryentity.associationobject");
        if (dimension == null) {
            return;
        }
        for (DynamicObject entry : dimension.getDynamicObjectCollection("entryentity")) {
            DynamicObject associationObject = entry.getDynamicObject("associationobject");
            if (associationObject != null) {
                entityToNameMap.put(associationObject.getString("number"), entry.getString("dimensionname"));
            }
        }
    }

    public Map<String, String> getEntityToNameMap() {
        return entityToNameMap;
    }
}
