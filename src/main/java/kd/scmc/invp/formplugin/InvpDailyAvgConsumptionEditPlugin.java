/*
 * Specialises the factor template edit plugin for daily average consumption schemes by naming its
 * match field and limiting match configurations to those linking the inventory level and the daily
 * average consumption model.
 */
package kd.scmc.invp.formplugin;

import kd.bos.orm.query.QFilter;

/**
 * 日均消耗方案编辑插件：匹配维度映射为库存水位与日均消耗模型之间的映射。
 */
public class InvpDailyAvgConsumptionEditPlugin extends InvpFactorTplEditPlugin {

    @Override
    protected String getMatchDimensionKey() {
        // Key of the field on this form that holds the match mapping.
        return "matchdimension";
    }

    /**
     * DacModelHelper reads the mapping with the level as source and the model as target; getMatchConfIds and the
     * save validator take either direction.
     */
    @Override
    protected QFilter getMatchConfFilter() {
        return new QFilter("srcentity", "=", "invp_invlevel").and("tgtentity", "=", "invp_dac_model")
                .or(new QFilter("srcentity", "=", "invp_dac_model").and("tgtentity", "=", "invp_invlevel"));
    }
}
