/*
 * Builds platform ErrorCode objects for planning-calendar problems, each pairing a fixed code
 * string with a localized message; the NO_WORK_CALENDAR text keeps a %s placeholder this method
 * does not format.
 */
package kd.scmc.invp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class InvPlanErrors {

    public static ErrorCode getNoWorkDayInCalendar() {
        return new ErrorCode("NO_WORK_DAY_IN_CALENDAR", ResManager.loadKDString("所有日期均设置为休息日，请调整计划日历。", "InvPlanErrors_0", "scmc-invp-form", new Object[0]));
    }


    public static ErrorCode getNoWorkCalendar() {
        return new ErrorCode("NO_WORK_CALENDAR", ResManager.loadKDString("计划日历未设置：%s。", "InvPlanErrors_1", "scmc-invp-form", new Object[0]));
    }

}
