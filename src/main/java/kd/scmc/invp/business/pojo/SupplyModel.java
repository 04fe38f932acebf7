/*
 * Reads a supply model record into per-source field mappings, per-source filters and the mapping
 * that turns plan suggestions into supply. Every value is built once in the constructor, and
 * lookups use the source entity number.
 */
package kd.scmc.invp.business.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 供给模型（invp_model_register）：各供给数据源的字段映射和过滤条件，以及计划建议转供给的映射
 */
public class SupplyModel {
    private final Map<String, FieldMapConf> fieldMapConfs = new HashMap<>();
    private final Map<String, QFilter> dataSourceFilters;
    private final FieldMapConf result2supMapConf;

    public SupplyModel(DynamicObject supplyModel) {
        for (DynamicObject row : supplyModel.getDynamicObjectCollection("entryentityds")) {
            // The map is keyed by source entity number, so a duplicate number keeps the last row.
            fieldMapConfs.put(row.getString("srcbillds.number"), new FieldMapConf(row.getDynamicObject("billfieldmap")));
        }
        this.dataSourceFilters = ModelFilterHelper.buildSrcDataFilter(supplyModel);
        this.result2supMapConf = new FieldMapConf(supplyModel.getDynamicObject("outputmappingsupply"));
    }

    public FieldMapConf getFieldMapConf(String entityNum) {
        // Returns null for a source entity that the model does not list.
        return fieldMapConfs.get(entityNum);
    }

    public QFilter getDataSourceFilter(String entityNum) {
        return dataSourceFilters.get(entityNum);
    }

    public FieldMapConf getResult2supMapConf() {
        return result2supMapConf;
    }
}
