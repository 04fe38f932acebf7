/*
 * Base of the selection strategies: it selects every property, and subclasses narrow it.
 */
package kd.scmc.invp.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.invp.business.IColsSelectStrategy;

/**
 * 默认选择策略：所有字段可选
 */
public class DefaultSelectStrategy implements IColsSelectStrategy {

    @Override
    public boolean isSelected(IDataEntityProperty property) {
        return true;
    }
}
