/*
 * Checks that InvpLimitControlUtils.limitCheck counts invp_invplan_log rows against the cap stored
 * in im_invdbparam under invp_maxparallel. Only rows with status A and a starttime within the last
 * day are counted. With the cap at 2, two counted rows pass and a third makes the check throw
 * KDBizException.
 */
package kd.scmc.invp.common.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

class InvpLimitControlUtilsTest {

    /**
     * Saves a log row carrying only a status and a start time, which are the two fields the check
     * filters on.
     */
    private static void log(String status, Date start) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invp_invplan_log");
        log.set("status", status);
        log.set("starttime", start);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    @Test
    void capCountsOnlyRunningLogsOfTheLastDay() {
        Store.get().clear();
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("im_invdbparam");
        param.set("key", "invp_maxparallel");
        param.set("value", "2");
        SaveServiceHelper.save(new DynamicObject[] {param});
        log("A", new Date());
        log("A", new Date());
        // Two days old, so it falls outside the one-day window and is not counted.
        log("A", new Date(System.currentTimeMillis() - 2L * 24 * 3600 * 1000));
        // Status B is not counted, even though it started today.
        log("B", new Date());
        // Two counted rows against a cap of 2 still pass.
        assertDoesNotThrow(InvpLimitControlUtils::limitCheck);

        log("A", new Date());
        // Three counted rows exceed the cap of 2, so the check refuses.
        assertThrows(KDBizException.class, InvpLimitControlUtils::limitCheck);
    }
}
