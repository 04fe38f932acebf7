// Stand-in for the master-data application's calendar service: an org's plan calendars and their day types, read from mpdm_calendar.
package kd.bos.standin.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarService {
    /**
     * The ids of the org's calendars. The calendar kind and state the callers ask for ("A", "B") are
     * the only ones the stand-in holds, so they select nothing further.
     */
    public Set<Long> getCalendarIdSet(Long orgId, String type, String status) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_calendar", "id", new QFilter("org", "=", orgId).toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** {issuccessful, msg, data: [{workdateentry: {"yyyy-MM-dd": day type}}]}, days limited to [start, end] when given. */
    public JSONObject getCalendarData(Long orgId, String type, String status, Long calendarId, Date start, Date end) {
        JSONObject result = new JSONObject();
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle(calendarId, "mpdm_calendar");
        if (calendar == null) {
            result.put("issuccessful", false);
            result.put("msg", "no calendar " + calendarId);
            return result;
        }
        JSONObject days = new JSONObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject day : calendar.getDynamicObjectCollection("workdateentry")) {
            Date date = day.getDate("workdate");
            if ((start == null || !date.before(start)) && (end == null || !date.after(end))) {
                days.put(format.format(date), day.getInt("datetype"));
            }
        }
        JSONObject data = new JSONObject();
        data.put("workdateentry", days);
        JSONArray dataArray = new JSONArray();
        dataArray.add(data);
        result.put("issuccessful", true);
        result.put("data", dataArray);
        return result;
    }
}
