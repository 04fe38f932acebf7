/*
 * Reads a demand model record into per-source field mappings, per-source filters and the mapping
 * that turns demand into plan suggestions. Every value is built once in the constructor and looked
 * up by source entity number.
 */
package kd.scmc.invp.business.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 需求模型（invp_model_register）：各需求数据源的字段映射和过滤条件，以及需求转计划建议的映射
 */
public class DemandModel {
    private final Map<String, FieldMapConf> fieldMapConfs = new HashMap<>();
    private final Map<String, QFilter> dataSourceFilters;
    private final FieldMapConf resultMapConf;

    public DemandModel(DynamicObject demandModel) {
        for (DynamicObject row : demandModel.getDynamicObjectCollection("entryentityds")) {
            // The map is keyed by source entity number, so a later row with the same number
            // replaces an earlier one.
            fieldMapConfs.put(row.getString("srcbillds.number"), new FieldMapConf(row.getDynamicObject("billfieldmap")));
        }
        this.dataSourceFilters = ModelFilterHelper.buildSrcDataFilter(demandModel);
        this.resultMapConf = new FieldMapConf(demandModel.getDynamicObject("outputresult"));
    }

    public FieldMapConf getFieldMapConf(String entityNum) {
        // Returns null for a source entity that the model does not list.
        return fieldMapConfs.get(entityNum);
    }

    public QFilter getDataSourceFilter(String entityNum) {
        return dataSourceFilters.get(entityNum);
    }

    public FieldMapConf getResultMapConf() {
        return resultMapConf;
    }
}
