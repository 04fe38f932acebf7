package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.invp.common.consts.InvLevelConstants;

/**
 * Safety-stock strategy: advice is raised only when usable quantity is below safety stock, and the
 * reserved quantity is the full safety stock.
 */
public class InvPlanBatchStrategy implements IInvPlanStrategy {
	/**
	 * 计算订单建议数量：安全库存-可用量
	 *
	 * @param usableBaseQty 可用量
	 * @param invLevelInfo 水位数据
	 * @return 建议数量
	 */
	@Override
	public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		BigDecimal safeInv = invLevelInfo.getBigDecimal(InvLevelConstants.SAFE_INV);
		// The result goes negative when usable exceeds safety stock. Example: safety 100 and
		// usable 30 gives 70; usable 130 gives -30.
		return safeInv.subtract(usableBaseQty);
	}

	/**
	 * 是否需要生成订单建议 可用量 小于安全库存  则生成
	 *
	 * @param usableBaseQty 可用量
	 * @param invLevelInfo 水位数据
	 * @return 是否生成
	 */
	@Override
	public Boolean needCreateAdvise(final BigDecimal usableBaseQty, final DynamicObject invLevelInfo) {
		// Strictly less than: usable equal to safety stock raises no advice.
		return usableBaseQty.compareTo(invLevelInfo.getBigDecimal(InvLevelConstants.SAFE_INV)) < 0;
	}

	/**
	 * 占用数量=安全库存
	 *
	 * @param invLevelInfo 水位数据
	 * @return 占用数量
	 */
	@Override
	public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
		return invLevelInfo.getBigDecimal(InvLevelConstants.SAFE_INV);
	}
}
