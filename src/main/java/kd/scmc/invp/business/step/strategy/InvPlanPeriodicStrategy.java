/*
 * Turns day counts into quantities by multiplying them by the level's daily consumption. Both the
 * target stock and the urgent stock come from one helper. The advice test checks the urgent stock
 * first and the supply day second, and order and occupy quantities both use the target stock.
 */
package kd.scmc.invp.business.step.strategy;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.invp.common.consts.InvLevelConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * Periodic strategy: on a supply day, advice fills usable quantity up to the target stock (target
 * days times daily consumption); on other days only when usable falls below the urgent stock.
 * The level occupies the target stock. Like InvPlanHelper.getOrderPeriod, today is the system date.
 */
public class InvPlanPeriodicStrategy implements IInvPlanStrategy {
	/**
	 * 建议数量=目标库存-可用量
	 */
	@Override
	public BigDecimal calcOrderQty(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		// Example: 10 target days at 6 a day gives 60, so usable 25 gives 35.
		return getStock(invLevelInfo, InvLevelConstants.TGT_INV_DAYS).subtract(usableBaseQty);
	}

	/**
	 * 补货日可用量小于目标库存、或可用量小于紧急库存则生成
	 */
	@Override
	public Boolean needCreateAdvise(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
		// The urgent check comes first and needs no supply day, so it can raise advice on any
		// date.
		if (usableBaseQty.compareTo(getStock(invLevelInfo, InvLevelConstants.URGENT_INV_DAYS)) < 0) {
			return true;
		}
		return isSupplyDay(invLevelInfo) && usableBaseQty.compareTo(getStock(invLevelInfo, InvLevelConstants.TGT_INV_DAYS)) < 0;
	}

	/**
	 * 占用数量=目标库存
	 */
	@Override
	public BigDecimal calcOccupyQty(DynamicObject invLevelInfo) {
		return getStock(invLevelInfo, InvLevelConstants.TGT_INV_DAYS);
	}

	private BigDecimal getStock(DynamicObject invLevelInfo, String daysField) {
		// A null days or consumption value would fail here. There is no default.
		return invLevelInfo.getBigDecimal(daysField).multiply(invLevelInfo.getBigDecimal(InvLevelConstants.DAILY_CONSUME));
	}

	/**
	 * Supply type "A" counts supply days in the week (Monday = 1), any other type in the month.
	 */
	@SuppressWarnings("unchecked")
	private boolean isSupplyDay(DynamicObject invLevelInfo) {
		// A missing supply-day list means no day is a supply day.
		List<Integer> supplyDays = (List<Integer>) invLevelInfo.get(InvLevelConstants.SUPPLY_DAY);
		// Reads the current date in the JVM's default time zone at each call.
		Calendar today = Calendar.getInstance();
		int day = "A".equals(invLevelInfo.getString(InvLevelConstants.SUPPLY_TYPE))
			? InvPlanHelper.castWeekDay(today.get(Calendar.DAY_OF_WEEK)) : today.get(Calendar.DAY_OF_MONTH);
		return supplyDays != null && supplyDays.contains(day);
	}
}
