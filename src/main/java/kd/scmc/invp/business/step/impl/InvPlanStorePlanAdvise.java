/*
 * Saves the planning advices gathered in the shared context as invp_plan_advice bills and, if the
 * scheme turns on auto-audit, submits and then audits them. It also writes the resulting bill
 * numbers and save errors back onto the run's match-detail entries. storePlanAdvise drives the
 * sequence: it counts the advices, flushes the match helper's entries, saves the advices in a new
 * transaction, then hands the saved ids to autoAuditResult. Only ids returned by a successful save
 * are submitted, and only ids that submitted are audited. Progress and failures are appended to
 * the inherited infoMsgBuilder and errorMsgBuilder.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * @Description 保存（自动提交，审核）调拨需求
 */
public class InvPlanStorePlanAdvise extends AbstractInvPlanStep {
    @Override
    public void innerExecute() {
        storePlanAdvise();
    }

    /**
     * 保存建议计划
     */
    private void storePlanAdvise() {
        Map<String, DynamicObject> planAdviseMap = ctx.getPlanAdviseMap();
        // Copies the map values into a new list, so the clear() at the end of savePlanResult
        // empties only this copy and the context's advice map keeps its entries.
        List<DynamicObject> planAdvises = new ArrayList<>(planAdviseMap.values());
        // Counted before saving, so advices that fail to save still add to the processed total.
        processDataCount += planAdvises.size();

        // Runs before the advice save and before processMatchDetail, which reads match-detail
        // entries from the database.
        ctx.getMatchResultHelper().saveEntry();
        List<Object> resultIds = savePlanResult(planAdvises);
        // 处理计划员需求自动审核/提交
        autoAuditResult(resultIds);
    }

    /**
     * Does nothing unless the scheme enables auto-audit and the save returned ids; audited ids end
     * up in ctx.getAuditAdviseIds().
     */
    private void autoAuditResult(List<Object> resultIds) {
        // 开启自动审核并且有结果生成
        if (ctx.getScheme().getAutoAudit() && !resultIds.isEmpty()) {
            // 存在自动提交的调拨需求，进行提交和审核
            String resultName = MetadataServiceHelper.getDataEntityType("invp_plan_advice")
                .getDisplayName().getLocaleValue();

            // Reports how many ids are sent to submit, not how many succeed: with 5 saved ids the
            // message says 5 even if 2 are rejected.
            infoMsgBuilder
                .append(InvPlanHelper.loadKDString("提交的{0}数量：{1}条。", "InvPlanStorePlanAdvise_4", resultName, resultIds.size()))
                .append("\n");

            String message = InvPlanHelper.loadKDString("{0}提交失败：", "InvPlanStorePlanAdvise_2", resultName);
            // Gives back only the ids whose submit succeeded; failures are appended to
            // errorMsgBuilder under the given message prefix.
            Set<Object> submitIds = InvPlanHelper.doBillOperation("submit", "invp_plan_advice",
                resultIds.toArray(), message, errorMsgBuilder);

            // Audit runs only on the submitted ids, so an advice whose submit failed is never
            // audited.
            if (!submitIds.isEmpty()) {
                infoMsgBuilder
                    .append(InvPlanHelper.loadKDString("审核的{0}数量：{1}条。", "InvPlanStorePlanAdvise_5", resultName, submitIds.size()))
                    .append("\n");

                message = InvPlanHelper.loadKDString("{0}审核失败：", "InvPlanStorePlanAdvise_3", resultName);
                Set<Object> auditIds = InvPlanHelper.doBillOperation("audit", "invp_plan_advice",
                    submitIds.toArray(), message, errorMsgBuilder);
                // Stored in the shared context so the audited advices are available after this
                // step.
                ctx.getAuditAdviseIds().addAll(auditIds);
            }
        }

    }

    /**
     * 保存推荐结果
     */
    private List<Object> savePlanResult(List<DynamicObject> planResults) {
        String entityName = MetadataServiceHelper.getDataEntityType("invp_plan_advice").getDisplayName()
            .getLocaleValue();
        // Written before the empty check, so a run with no advices still reports a saved count of
        // 0.
        infoMsgBuilder
            .append(InvPlanHelper.loadKDString("保存的{0}数量：{1}条。", "InvPlanStorePlanAdvise_0", entityName, planResults.size()))
            .append("\n");

        List<Object> successPkIds = new ArrayList<>();
        // An empty input returns an empty list without opening a transaction or touching the match
        // details.
        if (planResults.isEmpty()) {
            return successPkIds;
        }

        // requiresNew runs the save in its own transaction, separate from any transaction the
        // caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                OperationResult result = SaveServiceHelper.saveOperate("invp_plan_advice",
                    planResults.toArray(new DynamicObject[0]));

                // When the operation reports failure the returned list stays empty, so
                // autoAuditResult skips submit and audit altogether.
                if (!result.isSuccess()) {
                    String saveErrorMsg = InvPlanHelper.getBillOperateErrorMsg(result);
                    errorMsgBuilder.append(InvPlanHelper.loadKDString("{0}保存失败：", "InvPlanStorePlanAdvise_1", entityName))
                        .append("\n").append(saveErrorMsg);
                } else {
                    successPkIds = result.getSuccessPkIds();
                }
                // Called for both outcomes, so saved advices get their bill numbers and failed
                // ones get their error text; it sits inside the try, so an exception here also
                // marks the rollback.
                processMatchDetail(result);
            } catch (Throwable e) {
                errorMsgBuilder
                    .append(InvPlanHelper.loadKDString("{0}保存失败：", "InvPlanStorePlanAdvise_1", entityName))
                    .append("\n").append(InvPlanHelper.getExceptionMessage(e));
                // Only a thrown exception rolls the transaction back; a save that merely reports
                // failure is not rolled back here.
                txHandle.markRollback();
            }
        }
        // Empties the caller's list copy once the save is finished, whatever the outcome.
        planResults.clear();

        return successPkIds;
    }

    /**
     * 处理匹配明细
     */
    private void processMatchDetail(OperationResult result) {
        // Stays null on success, which later means no entry takes the exception branch.
        Map<String, String> errorMap = null;
        if (!result.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            errorMap = InvPlanHelper.getOperateErrorMsg(allErrorOrValidateInfo);
        }

        // Keyed by the advice id as text, the form the match detail holds it in.
        Map<Object, String> billNos = new HashMap<>();
        // The operation's ids are converted to strings, e.g. a Long 1001 becomes the key "1001",
        // to match how supplybillno holds the advice id.
        result.getBillNos().forEach((id, billNo) -> billNos.put(id.toString(), billNo));
        // 需要更新的调拨需求id
        Set<String> adviseIdSet = new HashSet<>();
        // The ids to look up are the union of ids that failed with a message and ids that received
        // a bill number.
        if (errorMap != null) {
            adviseIdSet.addAll(errorMap.keySet());
        }
        adviseIdSet.addAll(
            billNos.keySet().stream().map(id -> id.toString()).collect(Collectors.toList()));

        Long matchResultId = ctx.getMatchDetailId();
        // Selects entries of this run's match detail that point at an advice whose id is in that
        // set.
        QFilter filter = new QFilter("id", "=", matchResultId)
            .and("entryentity.supplybilltype", "=", "invp_plan_advice")
            .and("entryentity.supplybillno", "in", adviseIdSet);

        List<Object[]> paramList = new ArrayList<>();
        List<Object[]> exceptionParamList = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_match_detail",
            "entryentity.id,entryentity.supplybillno", filter.toArray(), "")) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entryentity.id");
                String supplyBillId = row.getString("entryentity.supplybillno");
                boolean needUpdate = false;
                // An entry is updated when its advice received a bill number or when it has a
                // non-blank error message.
                if (billNos.containsKey(supplyBillId)) {
                    needUpdate = true;
                }
                String errMsg = "";
                if (errorMap != null) {
                    // The map may have no entry for this id; isNotBlank treats the resulting null
                    // as blank.
                    errMsg = errorMap.get(supplyBillId);
                    if (StringUtils.isNotBlank(errMsg)) {
                        needUpdate = true;
                    }
                }
                // 若存在错误信息，则将错误信息更新至匹配明细行
                if (needUpdate) {
                    if (StringUtils.isNotBlank(errMsg)) {
                        Object[] param = new Object[4];
                        // Falls back to the advice id when no bill number exists, so a failed
                        // advice keeps its id in the supply bill number column.
                        param[0] = StringUtils.isBlank(billNos.get(supplyBillId)) ? supplyBillId : billNos.get(supplyBillId);
                        param[2] = errMsg;
                        // A 120-character message is cut to its first 50 characters for
                        // FEXCEPTION, while param[2] has already taken the full 120 for
                        // FEXCEPTION_TAG.
                        if (errMsg.length() > 50) {
                            errMsg = errMsg.substring(0, 50);
                        }
                        param[1] = errMsg;
                        param[3] = entryId;
                        exceptionParamList.add(param);
                    } else {
                        Object[] param = new Object[2];
                        param[0] = StringUtils.isBlank(billNos.get(supplyBillId)) ? supplyBillId : billNos.get(supplyBillId);
                        param[1] = entryId;
                        paramList.add(param);
                    }
                }
            }
        }

        // 保存失败的情况
        if (!exceptionParamList.isEmpty()) {
            // Both exception columns are appended to rather than overwritten, so text from earlier
            // runs stays in front of the new message.
            String sql = "UPDATE T_INVP_MATCHDETAIL_ENTRY SET FSUPPLYBILLNO = ? ,FEXCEPTION = FEXCEPTION||?,FEXCEPTION_TAG = FEXCEPTION_TAG||?  WHERE FENTRYID = ?;";
            DB.executeBatch(DBRoute.of("scm"), sql, exceptionParamList);
        }
        // 保存成功的情况
        if (!paramList.isEmpty()) {
            // Successful entries only get their advice id replaced by the bill number.
            String sql = "UPDATE T_INVP_MATCHDETAIL_ENTRY SET FSUPPLYBILLNO = ? WHERE FENTRYID = ?;";
            DB.executeBatch(DBRoute.of("scm"), sql, paramList);
        }
    }
}
