/*
 * Builds a working-day calendar for one planning organisation and does date arithmetic over it.
 * The constructor loads the organisation's calendar from the mpdm calendar service. It sorts the
 * days and links each day to the nearest work day before and after it. The first and last work
 * days become minDate and maxDate, which the start and end date setters clamp to, so a calendar
 * with no work days leaves them unusable. getDate moves n work days by following those links
 * inside the loaded range, and by weekday rest flags outside it.
 */
package kd.scmc.invp.business.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.invp.common.enums.PlanCalendarDayType;
import kd.scmc.invp.common.errorcode.InvPlanErrors;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 计划日历
 */
public class PlanCalendar {

	private InvpDate maxDate = null;
	private InvpDate minDate = null;
	private Long orgId = null;
	private List<InvpDate> dates;
	/**
	 * Maps each midnight-normalised day to its index in dates, so getDate can go straight to the
	 * matching entry.
	 */
	private HashMap<Date, Integer> periods;// 每天对应的周期序号
	// 周末是否休息
	private boolean isSatRest;
	private boolean isSunRest;
	// 工作日是否休息
	private boolean isMonRest;
	private boolean isTueRest;
	private boolean isWedRest;
	private boolean isThuRest;
	private boolean isFriRest;
	private Date requireStartDate;// 需求判断起始日期
	private Date supplyStartDate;// 供应判断起始日期
	private Date endDate;// 截止日期
	// 记录日志
	private static final Log logger = LogFactory.getLog(PlanCalendar.class);

	/**
	 * 构造函数
	 * 
	 * @param orgId 计划组织
	 */
	public PlanCalendar(Long orgId) {
		this.orgId = orgId;
		initData();
	}

	public Date getRequireStartDate() {
		return requireStartDate;
	}

	public void setRequireStartDate(Date planDate, int delayPeriod) {
		this.requireStartDate = getStartDate(planDate, delayPeriod);
	}

	public Date getSupplyStartDate() {
		return supplyStartDate;
	}

	public void setSupplyStartDate(Date planDate, int delayPeriod) {
		this.supplyStartDate = getStartDate(planDate, delayPeriod);
	}

	/**
	 * Goes back delayPeriod calendar days, rest days included, then clamps to the first work day;
	 * a negative delay means minDate outright. Example: plan day 10 with delay 3 gives day 7, but
	 * day 8 if minDate is day 8. The plan date's time of day is kept.
	 */
	private Date getStartDate(Date planDate, int delayPeriod) {
		if (delayPeriod < 0) {
			return this.minDate.getDate().getTime();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(planDate);
		c.add(Calendar.DATE, -delayPeriod);
		return c.getTime().before(this.minDate.getDate().getTime()) ? this.minDate.getDate().getTime() : c.getTime();
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Adds planOutLook calendar days and clamps only from above to the last work day; for example,
	 * day 1 with outlook 30 gives day 31 unless maxDate is earlier.
	 */
	public void setEndDate(Date planDate, int planOutLook) {
		Calendar c = Calendar.getInstance();
		c.setTime(planDate);
		c.add(Calendar.DATE, planOutLook);
		this.endDate = c.getTime().after(this.maxDate.getDate().getTime()) ? this.maxDate.getDate().getTime()
				: c.getTime();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		dates = new ArrayList<>(16);
		periods = new HashMap<Date, Integer>(16);
		// An empty or null id set means the organisation has no usable calendar, so construction
		// fails.
		Set<Long> calendarIds = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
				"getCalendarIdSet", new Object[] { orgId, "A", "B" });
		if (calendarIds == null || calendarIds.isEmpty()) {
			String planOrgInfo = InvPlanHelper.getPlanOrgInfo(orgId);
			throw new KDBizException(
					InvPlanHelper.loadKDString("计划组织“{0}”未设置可用的计划日历。", "InvPlanInitCalendar_0", planOrgInfo));
		}
		// 仅取第一个
		Long calendarId = new ArrayList<>(calendarIds).get(0);
		// 获取日历数据
		JSONObject calendarJson = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
				"getCalendarData", new Object[] { orgId, "A", "B", calendarId, null, null });
		// Anything but an explicit true, including a missing flag, counts as failure and is raised
		// with the service's msg text.
		Boolean isSuccess = calendarJson.getBoolean("issuccessful");
		if (!Boolean.TRUE.equals(isSuccess)) {
			throw new KDBizException(InvPlanErrors.getNoWorkCalendar(), calendarJson.getString("msg"));
		}

		// 获取日历周末是否休息信息
		DynamicObject defCal = BusinessDataServiceHelper.loadSingle(calendarId, "mpdm_calendar",
				"issatrest,issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest");
		// The weekly rest flags come from the calendar record and drive search for dates beyond
		// the loaded days.
		this.isSatRest = defCal.getBoolean("issatrest");
		this.isSunRest = defCal.getBoolean("issunrest");
		this.isMonRest = defCal.getBoolean("ismonrest");
		this.isTueRest = defCal.getBoolean("istuerest");
		this.isWedRest = defCal.getBoolean("iswedrest");
		this.isThuRest = defCal.getBoolean("isthurest");
		this.isFriRest = defCal.getBoolean("isfrirest");

		// 设置了均不工作，则抛错
		if (this.isSatRest && this.isSunRest && this.isMonRest && this.isTueRest && this.isWedRest && this.isThuRest
				&& this.isFriRest) {
			throw new KDBizException(InvPlanErrors.getNoWorkDayInCalendar(), new Object[0]);
		}

		JSONArray data = calendarJson.getJSONArray("data");
		if (data == null || data.isEmpty()) {
			throw new KDBizException(InvPlanErrors.getNoWorkCalendar(), "data empty");
		}
		JSONObject calendarObj = data.getJSONObject(0);
		JSONObject workDateEntry = calendarObj.getJSONObject("workdateentry");
		// Only the first data element is read; its keys are yyyy-MM-dd strings mapped to day type
		// codes, sorted here by parsed date, and any unparsable key aborts construction.
		List<String> dateList = new ArrayList<>(workDateEntry.keySet());
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// 对日期排序，升序
		dateList.sort((o1, o2) -> {
			try {
				return df.parse(o1).compareTo(df.parse(o2));
			} catch (ParseException e) {
				logger.error(e);
				throw new KDBizException(e.getMessage());
			}
		});
		// Trails the loop as the latest work day seen, so every day, a work day included, links to
		// the work day strictly before it.
		InvpDate previousWork = null;
		for (int i = 0; i < dateList.size(); i++) {
			Calendar cal = Calendar.getInstance();
			final String dateStr = dateList.get(i);
			try {
				cal.setTime(df.parse(dateStr));
			} catch (ParseException e) {
				logger.error(e);
				throw new KDBizException(e.getMessage());
			}
			nomalize(cal);
			PlanCalendarDayType dt = PlanCalendarDayType.valueOf(workDateEntry.getInteger(dateStr));
			InvpDate date = new InvpDate(cal, dt, i);
			dates.add(date);
			periods.put(cal.getTime(), i);
			date.setPreviousWorkDay(previousWork);
			// 设置最大、最小日期
			if (isWorkday(dt.getValue())) {
				previousWork = date;
				// 设置nextWork
				setNextWork(dates, previousWork, i);
				if (minDate == null) {
					minDate = date;
				}
				maxDate = date;
			}
		}
	}

	/**
	 * Walks back from index len-1 and points each entry at nextDate, stopping at the first entry
	 * that already has a next work day. Example: days 0 work, 1 rest, 2 work, 3 rest, 4 work.
	 * Reaching day 2 sets days 1 and 0; reaching day 4 sets days 3 and 2, then stops at day 1.
	 * Trailing rest days get no next work day.
	 */
	private void setNextWork(List<InvpDate> dates, InvpDate nextDate, int len) {
		for (int i = len - 1; i >= 0; i--) {
			InvpDate date = dates.get(i);
			if (date.getNextWorkDay() != null) {
				break;
			}
			date.setNextWorkDay(nextDate);
		}
	}

	/**
	 * 获取最小计划日期
	 * 
	 * @return 最小计划日期
	 */
	public InvpDate getMinDate() {
		return minDate;
	}

	/**
	 * 获取最大计划日期
	 * 
	 * @return 最大计划日期
	 */
	public InvpDate getMaxDate() {
		return maxDate;
	}

	/**
	 * 计划日历是否空
	 * 
	 * @return true-是，false-否
	 */
	public boolean isEmpty() {
		return dates.isEmpty();
	}

	/**
	 * When the link walk ran off the range, it restarts from the first or last loaded day in the
	 * travel direction. It steps the remaining n days on a clone, so the stored day is not
	 * changed.
	 */
	private Calendar getWorkDate(Calendar cal, InvpDate invpDate, boolean isBack, int n) {
		if (invpDate != null) {
			return invpDate.getDate();
		}
		// 到最前或最后
		if (isBack) {
			InvpDate date = dates.get(0);
			cal = (Calendar) date.getDate().clone();
		} else {
			InvpDate date = dates.get(dates.size() - 1);
			cal = (Calendar) date.getDate().clone();
		}
		search(isBack, cal, n);
		return cal;
	}

	/**
	 * 查找date向前或向后第n个工作日的日期
	 *
	 * @param date 查找开始日期
	 * @param isBack true-向前找 false-向后找
	 * @param n 工作日个数
	 * @return 查找到的日期
	 */
	public Calendar getDate(Date date, boolean isBack, int n) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		nomalize(cal);
		date = cal.getTime();
		// These bounds are the first and last loaded days of any type, not minDate and maxDate.
		Date calStart = dates.get(0).getDate().getTime(), calEnd = dates.get(dates.size() - 1).getDate().getTime();
		// 判断date是否在表头表尾之间
		final boolean inCal = date.compareTo(calStart) >= 0 && date.compareTo(calEnd) <= 0;
		if (inCal) {
			InvpDate invpDate = dates.get(periods.get(date));
			if (invpDate != null) {
				// 向前
				if (isBack) {
					// A start on a rest day reaches the nearest work day in one step, and n of 0
					// returns the date itself even if it is a rest day.
					for (; n > 0 && invpDate != null; n--, invpDate = invpDate.getPreviousWorkDay())
						;
				} else {
					for (; n > 0 && invpDate != null; n--, invpDate = invpDate.getNextWorkDay())
						;
				}
			}
			// 以最前或最后一个工作日计算
			if (invpDate == null) {
				// The failed last step still decremented n, so it is given back. Example: going
				// back 3 from day 5, with day 2 the only earlier work day. The walk reaches day 2
				// with n at 2, then finds no link with n at 1. n returns to 2, and two work days
				// are searched before the first loaded day.
				n++;
			}
			return getWorkDate(cal, invpDate, isBack, n);
		}
		search(isBack, cal, n);
		return cal;
	}

	/**
	 * Counts only days whose weekday is not flagged as rest; holidays are not known here, and an n
	 * of 0 or less leaves cal unchanged. The all-rest check keeps the loop from running forever.
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
	 */
	private void search(final boolean isBack, Calendar cal, int n) {
		// 日历设置了均不工作，抛错
		if (this.isMonRest && this.isTueRest && this.isWedRest && this.isThuRest && this.isFriRest && this.isSatRest
				&& this.isSunRest) {
			throw new KDBizException(new ErrorCode("NO_WORK_DAYS",
					InvPlanHelper.loadKDString("日历无工作日设置，超出计划日历时间计算失败。", "PlanCalendar_1")));
		}
		// 按方向逐日查找，跳过休息日
		while (n > 0) {
			if (isBack) {
				cal.add(Calendar.DATE, -1);
			} else {
				cal.add(Calendar.DATE, 1);
			}
			int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
			switch (dayInWeek) {
			case 1:
				if (this.isSunRest) {
					continue;
				}
				break;
			case 2:
				if (this.isMonRest) {
					continue;
				}
				break;
			case 3:
				if (this.isTueRest) {
					continue;
				}
				break;
			case 4:
				if (this.isWedRest) {
					continue;
				}
				break;
			case 5:
				if (this.isThuRest) {
					continue;
				}
				break;
			case 6:
				if (this.isFriRest) {
					continue;
				}
				break;
			case 7:
				if (this.isSatRest) {
					continue;
				}
				break;
			default:
				break;
			}
			n--;
		}
	}

	private boolean isWorkday(int dateType) {
		return dateType == PlanCalendarDayType.WORKDAY.getValue()
				|| dateType == PlanCalendarDayType.HALFWORKDAY.getValue();
	}

	/**
	 * 时分秒归零
	 *
	 * @param cal 日历
	 */
	public static void nomalize(Calendar cal) {
		// Zeroing the time fields makes any time on one day give the same Date, so periods lookups
		// match.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

}
