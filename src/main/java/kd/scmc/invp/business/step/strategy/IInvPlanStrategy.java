/*
 * Implemented once per plan type by the min-max, periodic and reorder-point classes; every method
 * reads its quantities from the same inventory level object.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存计划策略：按计划类型判断是否生成建议、建议数量和库存水位占用数量
 */
public interface IInvPlanStrategy {

    BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo);

    Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo);

    BigDecimal calcOccupyQty(DynamicObject invLevelInfo);
}
