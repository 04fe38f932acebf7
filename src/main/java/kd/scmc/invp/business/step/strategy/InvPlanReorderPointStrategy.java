/*
 * Uses only the reorder point and the economic batch from the level. Usable quantity decides
 * whether advice is raised but never changes its size.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.invp.common.consts.InvLevelConstants;

/**
 * Reorder-point strategy: advice is raised while usable quantity is below the reorder point, one
 * economic batch at a time, and the level occupies the reorder point plus one batch, the most the
 * batches can bring stock to.
 */
public class InvPlanReorderPointStrategy implements IInvPlanStrategy {
	/**
	 * 建议数量=经济批量
	 */
	@Override
	public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		// Example: reorder 50, batch 40 and usable 10 give 40, which brings stock to 50, no longer
		// below the reorder point.
		return invLevelInfo.getBigDecimal(InvLevelConstants.ECO_BATCH);
	}

	/**
	 * 可用量小于再订货点则生成
	 */
	@Override
	public Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		return usableBaseQty.compareTo(invLevelInfo.getBigDecimal(InvLevelConstants.REORDER)) < 0;
	}

	/**
	 * 占用数量=再订货点+经济批量
	 */
	@Override
	public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
		return invLevelInfo.getBigDecimal(InvLevelConstants.REORDER).add(invLevelInfo.getBigDecimal(InvLevelConstants.ECO_BATCH));
	}
}
