/*
 * Checks delete on invp_schedule_scheme: a disabled scheme is deleted together with its sch_job,
 * while an enabled one is refused and keeps its job until the disable operation has run.
 */
package kd.scmc.invp.opplugin;

import static kd.scmc.invp.OpTestData.errors;
import static kd.scmc.invp.OpTestData.save;
import static kd.scmc.invp.OpTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

class InvpScheduleSchemeDelOpTest {

    @Test
    void deletesADisabledSchemeWithItsJobAndKeepsAnEnabledOne() {
        Store.get().clear();
        DynamicObject job = save("sch_job", "number", "J1");
        DynamicObject keptJob = save("sch_job", "number", "J2");
        DynamicObject disabled = save("invp_schedule_scheme", "number", "S1", "enable", "0", "schemejob", job);
        // Saved without an enable value, which the refusal below shows counts as enabled.
        DynamicObject enabled = save("invp_schedule_scheme", "number", "S2", "schemejob", keptJob);

        // Delete takes pks, and each is judged on its own, so one refusal does not stop the other
        // deletion.
        Map<Object, String> errors = errors(OperationServiceHelper.executeOperate("delete", "invp_schedule_scheme",
                new Object[] {disabled.getPkValue(), enabled.getPkValue()}, null));

        assertEquals(Map.of(enabled.getPkValue(), "定时任务方案“S2”已启用，请先禁用再删除。"), errors);
        assertFalse(stored("invp_schedule_scheme", disabled.getPkValue()));
        // The job referenced by the deleted scheme is removed with it, while the enabled scheme's
        // job stays.
        assertFalse(stored("sch_job", job.getPkValue()));
        assertTrue(stored("invp_schedule_scheme", enabled.getPkValue()));
        assertTrue(stored("sch_job", keptJob.getPkValue()));

        // Disable must run before delete; the same pk array serves both calls.
        Object[] disabling = {enabled.getPkValue()};
        assertTrue(OperationServiceHelper.executeOperate("disable", "invp_schedule_scheme", disabling, null).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("delete", "invp_schedule_scheme", disabling, null).isSuccess());
        assertFalse(stored("invp_schedule_scheme", enabled.getPkValue()));
    }
}
