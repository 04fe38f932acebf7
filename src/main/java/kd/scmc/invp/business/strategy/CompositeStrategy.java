/*
 * Combines DefaultSelectStrategy instances, including the filter and type strategies, by logical
 * OR, stopping at the first one that selects the field.
 */
package kd.scmc.invp.business.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.scmc.invp.business.IColsSelectStrategy;

/**
 * 组合选择策略：任一策略选中的字段可选
 */
public class CompositeStrategy implements IColsSelectStrategy {

    private final List<DefaultSelectStrategy> strategies;

    public CompositeStrategy(List<DefaultSelectStrategy> strategies) {
        this.strategies = strategies;
    }

    @Override
    public boolean isSelected(IDataEntityProperty property) {
        // An empty list selects nothing.
        for (DefaultSelectStrategy strategy : strategies) {
            if (strategy.isSelected(property)) {
                return true;
            }
        }
        return false;
    }
}
