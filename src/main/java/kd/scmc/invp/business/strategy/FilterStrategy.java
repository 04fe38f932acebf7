/*
 * Selects a property only when its name is in the given key list.
 */
package kd.scmc.invp.business.strategy;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 指定字段选择策略：只有列出的字段可选
 */
public class FilterStrategy extends DefaultSelectStrategy {

    private final List<String> fieldKeys;

    public FilterStrategy(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    @Override
    public boolean isSelected(IDataEntityProperty property) {
        // Compares exact names; entry fields are matched by their own name, without the entry
        // prefix that node ids carry.
        return fieldKeys.contains(property.getName());
    }
}
