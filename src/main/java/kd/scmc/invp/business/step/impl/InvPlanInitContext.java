/*
 * Starts a plan run by loading the scheme named by ctx.getSchemeId() and filling ctx with the
 * demand and supply model field lists and the field maps into the match detail. It then saves one
 * new match detail header for this run and keeps its id on ctx. initContext is static and takes
 * the context as a parameter, so the batch prepare step can fill a batch context the same way
 * without creating a second match detail.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvpMatchDetailConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 初始化计算上下文：计划方案、需求和供给模型字段、匹配明细字段映射，并创建本次运算的供需匹配明细
 */
public class InvPlanInitContext extends AbstractInvPlanStep {

    // 匹配明细字段 -> 需求模型字段
    private static final String[][] DEMAND_2_MATCH = {{"material", "materiel"}, {"demandorg", "org"},
        {"billno", "billno"}, {"demanddate", "demanddate"}, {"demandqty", "qty"}, {"srcdemandqty", "originqty"},
        {"dembilltype", "srcbill"}, {"demandbillid", "billid"}, {"demandwarehouse", "warehouse"}, {"baseunit", "baseunit"}, {"dembillseq", "billseq"}};
    // 匹配明细字段 -> 供给模型字段
    private static final String[][] SUPPLY_2_MATCH = {{"material", "materiel"}, {"supplyorg", "invorg"},
        {"supplybillno", "billno"}, {"supplydate", "supplydate"}, {"warehouse", "supplywarehouse"},
        {"location", "supplylocation"}, {"supplybilltype", "srcbill"}, {"supinvstatus", "invstatus"},
        {"supinvtype", "invtype"}, {"srcsupplyqty", "originbaseqty"}, {"supplybillid", "billid"}, {"baseunit", "baseunit"}, {"supplybillseq", "billseq"}};

    @Override
    public void innerExecute() {
        initContext(ctx);
        // Runs after initContext. The saved header's id is what later rows and batches attach to.
        ctx.setMatchDetailId(createMatchDetail());
        InvPlanScheme scheme = ctx.getScheme();
        infoMsgBuilder.append(InvPlanHelper.loadKDString("计划方案：{0} {1}", "InvPlanInitContext_0", scheme.getNumber(), scheme.getName()));
        // This step always reports one processed item, the run itself.
        processDataCount = 1;
    }

    /**
     * Sets the scheme, the model fields and the match maps; InvPlanBatchPrepare sets a batch's
     * context the same way.
     */
    public static void initContext(InvPlanContext ctx) {
        // The scheme is reloaded from its id on every call, so each batch context gets its own
        // InvPlanScheme.
        ctx.setScheme(new InvPlanScheme(InvPlanHelper.getInvPlanSchemeDynamicObj(ctx.getSchemeId())));
        ctx.setDemandFields(getModelFields("invp_demand_model"));
        ctx.setSupplyFields(getModelFields("invp_supply_model"));
        ctx.setDemand2MatchMap(toMap(DEMAND_2_MATCH));
        ctx.setSupply2MatchMap(toMap(SUPPLY_2_MATCH));
        // Comes from the context's match result helper, not from the two arrays above.
        ctx.setMatchEntryIndexMap(ctx.getMatchResultHelper().getFieldIndexMap());
    }

    private Long createMatchDetail() {
        DynamicObject matchDetail = BusinessDataServiceHelper.newDynamicObject(InvpMatchDetailConstants.INVP_MATCH_DETAIL);
        matchDetail.set(InvpMatchDetailConstants.CALC_NUM, ctx.getCalcNum());
        matchDetail.set(InvpMatchDetailConstants.INVP_SCHEME, ctx.getSchemeId());
        matchDetail.set(InvpMatchDetailConstants.PLAN_ORG, ctx.getPlanOrg());
        matchDetail.set(InvpMatchDetailConstants.CREATE_TIME, TimeServiceHelper.now());
        // Saved straight away so the header exists before any step writes matches for it.
        SaveServiceHelper.save(new DynamicObject[] {matchDetail});
        // The id is read from the object after save.
        return matchDetail.getLong("id");
    }

    private static List<String> getModelFields(String modelEntity) {
        // Copied into a new list, so callers can change it without touching the metadata.
        return new ArrayList<>(MetadataServiceHelper.getDataEntityType(modelEntity).getAllFields().keySet());
    }

    private static Map<String, String> toMap(String[][] pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] pair : pairs) {
            // Keys keep array order, and a repeated key would keep only its last value.
            map.put(pair[0], pair[1]);
        }
        return map;
    }
}
