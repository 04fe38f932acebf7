/*
 * Turns a scheme's year offset and day offsets into a half-open date window, plus its length in
 * days and a weighting factor. Callers use getQFilter to select source rows and periodDays with
 * getFactor to weight the result.
 */
package kd.scmc.invp.business.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * 日均消耗量取数期间：以今天往前推若干年（dateselector）为基准日，取基准日前 begindate 天到前 enddate 天（含）的日期区间，
 * 区间消耗按权重因子计入日均消耗量
 */
public class DateRangeFilter {

    private final Date beginDate;

    /** 结束日期的下一天（不含） */
    private final Date endDate;

    private final BigDecimal periodDays;

    private final BigDecimal factor;

    public DateRangeFilter(Date today, Integer preYear, Integer begin, Integer end, BigDecimal factor) {
        // The two offsets may come in either order, and a null offset counts as 0.
        int from = Math.max(begin == null ? 0 : begin, end == null ? 0 : end);
        int to = Math.min(begin == null ? 0 : begin, end == null ? 0 : end);
        this.beginDate = addDays(today, preYear, -from);
        // Example: preYear 1, begin 30, end 1. Both dates count back from the same day one year
        // ago. beginDate is 30 days before it, endDate is that day itself (exclusive), and
        // periodDays is 30.
        this.endDate = addDays(today, preYear, 1 - to);
        this.periodDays = new BigDecimal(from - to + 1);
        // A null factor counts as weight 1.
        this.factor = null == factor ? BigDecimal.ONE : factor;
    }

    private static Date addDays(Date today, Integer preYear, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.YEAR, -(preYear == null ? 0 : preYear));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 源单日期字段落在区间内
     */
    public QFilter getQFilter(String dateField) {
        // The range is half-open: beginDate is inclusive and endDate is exclusive.
        QFilter filter = new QFilter(dateField, ">=", beginDate);
        filter.and(dateField, "<", endDate);
        return filter;
    }

    public BigDecimal getFactor() {
        return factor;
    }

    public BigDecimal getPeriodDays() {
        return periodDays;
    }
}
