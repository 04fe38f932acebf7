package kd.scmc.invp.business;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段树选择策略：决定实体的哪些字段出现在字段树中
 */
public interface IColsSelectStrategy {

    /**
     * @param property 实体字段
     * @return 字段是否可选
     */
    boolean isSelected(IDataEntityProperty property);
}
