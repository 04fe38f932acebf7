/*
 * Deletes the sch_job record referenced by each entity's schemejob after this operation's
 * transaction has run, and adds InvpScheduleSchemeDelValidator beforehand. The job delete runs in
 * its own new transaction. A failed result is only logged, while a thrown exception marks that new
 * transaction for rollback and is rethrown.
 */
package kd.scmc.invp.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.invp.validator.InvpScheduleSchemeDelValidator;

public class InvpScheduleSchemeDelOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog("kd.scmc.invp.opplugin.InvpScheduleSchemeDelOp");

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.getValidators().add(new InvpScheduleSchemeDelValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads schemejob onto the operation's entities so getSchemeJob can read it after the
        // transaction.
        e.getFieldKeys().add("schemejob");
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        // 在新事务中同步删除方案对应的调度计划
        DynamicObject[] scheduleSchemes = args.getDataEntities();
        // 调度计划
        DynamicObject[] schemeJobs = getSchemeJob(scheduleSchemes);
        // The job array has one slot per entity, so this check only skips the call when no
        // entities were passed.
        if (schemeJobs.length > 0) {
            // requiresNew keeps the job delete separate from this operation's transaction, and
            // try-with-resources closes the handle on every path.
            try (final TXHandle requiresNew = TX.requiresNew("invp_schedule_scheme_delete")) {
                try {
                    final OperationResult delResult = OperationServiceHelper.executeOperate("delete",
                            "sch_job", schemeJobs, OperateOption.create());
                    if (!delResult.isSuccess()) {
                        // 调度计划删除失败，仅打印日志
                        log.info("调度计划删除失败：" + delResult.getMessage());
                    }
                } catch (Throwable e) {
                    // The new transaction is marked for rollback before the exception is rethrown.
                    requiresNew.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Returns an array aligned by index with the input, with slot i holding entity i's schemejob
     * object as loaded.
     */
    private DynamicObject[] getSchemeJob(DynamicObject[] scheduleSchemes) {
        int len = scheduleSchemes.length;
        final DynamicObject[] schemeJobs = new DynamicObject[scheduleSchemes.length];
        for (int i = 0; i < len; i++) {
            schemeJobs[i] = scheduleSchemes[i].getDynamicObject("schemejob");
        }
        return schemeJobs;
    }
}
