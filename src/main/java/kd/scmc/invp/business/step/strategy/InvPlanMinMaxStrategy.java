/*
 * Reads the min and max fields of the level only. The advice test compares usable quantity with
 * min, while order and occupy quantities come from max.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.invp.common.consts.InvLevelConstants;

/**
 * Min-max strategy: advice is raised when usable quantity is below the minimum and fills it up to
 * the maximum, which is also what the level occupies.
 */
public class InvPlanMinMaxStrategy implements IInvPlanStrategy {
	/**
	 * 建议数量=最高库存-可用量
	 */
	@Override
	public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		// Example: max 100 with usable 30 gives 70. Because advice is only raised below min, the
		// result is positive whenever min is not above max.
		return invLevelInfo.getBigDecimal(InvLevelConstants.MAX).subtract(usableBaseQty);
	}

	/**
	 * 可用量小于最低库存则生成
	 */
	@Override
	public Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		// Strictly below: usable equal to min raises no advice.
		return usableBaseQty.compareTo(invLevelInfo.getBigDecimal(InvLevelConstants.MIN)) < 0;
	}

	/**
	 * 占用数量=最高库存
	 */
	@Override
	public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
		return invLevelInfo.getBigDecimal(InvLevelConstants.MAX);
	}
}
