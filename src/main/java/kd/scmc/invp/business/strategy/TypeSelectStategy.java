/*
 * Selects fields that can stand in for the given property. Basedata properties are compared by
 * base entity, and material properties only match material fields. Any other property matches only
 * fields of exactly the same class.
 */
package kd.scmc.invp.business.strategy;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 类型选择策略：与给定字段同类型的字段可选，基础资料字段还须引用同一实体
 */
public class TypeSelectStategy extends DefaultSelectStrategy {

    private final IDataEntityProperty property;

    /**
     * 多选基础资料是否也可选
     */
    private final boolean includeMulti;

    public TypeSelectStategy(IDataEntityProperty property, boolean includeMulti) {
        this.property = property;
        this.includeMulti = includeMulti;
    }

    @Override
    public boolean isSelected(IDataEntityProperty field) {
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            // Multi-select basedata is checked before single basedata and only needs the same base
            // entity.
            if (includeMulti && field instanceof MulBasedataProp) {
                return Objects.equals(baseEntityId, ((MulBasedataProp) field).getBaseEntityId());
            }
            // 物料字段只匹配物料字段
            boolean sameKind = property instanceof MaterielProp ? field instanceof MaterielProp : field instanceof BasedataProp;
            return sameKind && Objects.equals(baseEntityId, ((BasedataProp) field).getBaseEntityId());
        }
        // Exact class equality, so a subclass of the property's class is not selected.
        return field.getClass() == property.getClass();
    }
}
