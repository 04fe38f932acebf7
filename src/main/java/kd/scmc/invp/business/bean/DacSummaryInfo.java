/*
 * Accumulates quantities one at a time and returns their rounded mean.
 */
package kd.scmc.invp.business.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 日均消耗量汇总：累计一条水位的消耗数量，求平均数
 */
public class DacSummaryInfo {

    private BigDecimal total = BigDecimal.ZERO;

    private int count;

    public void add(BigDecimal qty) {
        if (null != qty) {
            total = total.add(qty);
        }
        // A null quantity still counts toward the divisor, so it pulls the average down.
        count++;
    }

    /**
     * 平均数，没有数据时为0
     */
    public BigDecimal avg() {
        if (count == 0) {
            return BigDecimal.ZERO;
        }
        // The result is rounded to four places half-up, so a total of 10 over 3 entries gives
        // 3.3333.
        return total.divide(new BigDecimal(count), 4, RoundingMode.HALF_UP);
    }
}
