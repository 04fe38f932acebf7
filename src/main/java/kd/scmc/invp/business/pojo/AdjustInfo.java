/*
 * Immutable value object that carries one supply adjustment suggestion: its type, quantity and
 * date, all set once in the constructor.
 */
package kd.scmc.invp.business.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 供给调整建议：调整类型、调整数量、调整日期
 */
public class AdjustInfo {
    private final String adjustType;
    private final BigDecimal adjustQty;
    private final Date adjustDate;

    public AdjustInfo(String adjustType, BigDecimal adjustQty, Date adjustDate) {
        this.adjustType = adjustType;
        this.adjustQty = adjustQty;
        this.adjustDate = adjustDate;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public BigDecimal getAdjustQty() {
        return adjustQty;
    }

    public Date getAdjustDate() {
        return adjustDate;
    }
}
