/*
 * Specialises the factor template edit plugin for safe-stock schemes by naming its mapping field
 * and limiting match configurations to those linking the inventory level and the safe-stock model.
 */
package kd.scmc.invp.formplugin;

import kd.bos.orm.query.QFilter;

/**
 * 安全库存方案编辑插件：需求匹配映射为库存水位与安全库存模型之间的映射。
 */
public class InvpSafeStockSchemeEditPlugin extends InvpFactorTplEditPlugin {

    @Override
    protected String getMatchDimensionKey() {
        // The mapping field here is demmapping, unlike the daily-consumption form.
        return "demmapping";
    }

    /** The mapping joins the level and the safe-stock model, in either direction (see getMatchConfIds). */
    @Override
    protected QFilter getMatchConfFilter() {
        return new QFilter("srcentity", "=", "invp_invlevel").and("tgtentity", "=", "invp_safestock_model")
                .or(new QFilter("srcentity", "=", "invp_safestock_model").and("tgtentity", "=", "invp_invlevel"));
    }
}
