/*
 * Guards against starting too many inventory plan runs at once: limitCheck counts invp_invplan_log
 * rows with status A whose start time falls within the last day, and throws a KDBizException when
 * that count exceeds a limit read from the im_invdbparam table, falling back to 20.
 */
package kd.scmc.invp.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvpLimitControlUtils {

    public static void limitCheck(){
        int maxParallelSize = getMaxParallelSize();

        QFilter filter = new QFilter("status", "=", "A")
                .and("starttime", ">=", getStartTime());
        DynamicObjectCollection invpLog = QueryServiceHelper.query("invp_invplan_log", "id", filter.toArray());
        // The test is strict: with a limit of 20, twenty matching logs pass and a twenty-first
        // makes it throw.
        if (invpLog != null && invpLog.size() > maxParallelSize) {
            throw new KDBizException(ResManager.loadKDString("运行中的库存计划运算日志为{0}条，当前最大可运行数为{1}条，请稍等。", "INVP-E-338522", "scmc-invp-form", new Object[]{invpLog.size(), maxParallelSize}));
        }
    }

    private static int getMaxParallelSize() {
        QFilter qFilter = new QFilter("key", "in", "invp_maxparallel");
        DynamicObject params = QueryServiceHelper.queryOne("im_invdbparam", "key,value", qFilter.toArray());
        // A missing row or an empty value yields the default; a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (params != null) {
            String parallelsize = params.getString("value");
            if (!StringUtils.isEmpty(parallelsize)) {
                return Integer.parseInt(parallelsize);
            }
        }
        return 20;
    }

    private static Date getStartTime() {
        // Exactly one calendar day before now, so running logs started earlier are not counted.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

}
