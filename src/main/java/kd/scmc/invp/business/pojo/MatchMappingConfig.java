/*
 * Reads a match mapping record into two parallel lists of match field keys, one for the source
 * entity and one for the target entity. The i-th source field pairs with the i-th target field,
 * which lets keys built on each side be compared position by position.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配映射配置（invp_matchmapping_config）：源实体与目标实体的匹配字段，按分录行顺序成对
 */
public class MatchMappingConfig {
    private final String tgtEntity;
    private final List<String> srcFields = new ArrayList<>();
    private final List<String> tgtFields = new ArrayList<>();

    public MatchMappingConfig(DynamicObject matchMappingConfig) {
        this.tgtEntity = matchMappingConfig.getString("tgtentity.number");
        for (DynamicObject row : matchMappingConfig.getDynamicObjectCollection("matchentry")) {
            // Both lists grow together, so they always have the same length.
            srcFields.add(row.getString("srcmatchfieldkey"));
            tgtFields.add(row.getString("tgtmatchfieldkey"));
        }
    }

    /**
     * The match fields of the given side (the target entity's, else the source entity's) in row
     * order, so keys built on either side line up.
     */
    public List<String> getFields(String entityNumber) {
        // Any entity number other than the target entity gets the source list, including numbers
        // that belong to neither entity. A null number throws.
        return entityNumber.equals(tgtEntity) ? tgtFields : srcFields;
    }

    /**
     * Each match field of fromEntity mapped to its paired field of toEntity.
     */
    public Map<String, String> getFieldMap(String fromEntity, String toEntity) {
        // Example: rows (material, tgtmaterial) and (org, tgtorg), mapped from source to target,
        // give {material: tgtmaterial, org: tgtorg}. If from and to resolve to the same list, each
        // field maps to itself.
        List<String> fromFields = getFields(fromEntity);
        List<String> toFields = getFields(toEntity);
        Map<String, String> fieldMap = new LinkedHashMap<>();
        for (int i = 0; i < fromFields.size(); i++) {
            fieldMap.put(fromFields.get(i), toFields.get(i));
        }
        return fieldMap;
    }

    /**
     * 源单据主键字段映射处理：匹配值按存储值（引用为主键）比较，数据集原样返回
     */
    public DataSet getTargetInfoMap(DataSet dataSet, String entityNumber) {
        // The entity number is not used here.
        return dataSet;
    }
}
