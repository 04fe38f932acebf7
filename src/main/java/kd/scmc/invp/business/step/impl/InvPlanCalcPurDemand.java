/*
 * Matches demand rows against supply rows for each match key held in the plan context. A plan-type
 * strategy then decides whether replenishment advice is needed; the advice documents it leads to
 * are built here and fed back in as new supply. Demand and supply rows are positional Object
 * arrays whose column positions come from the context's field index maps, and every match is
 * written as an entry array through the context's match result helper. For each key, demands are
 * walked in list order against the key's supply list, quantities are reduced in place and used-up
 * supplies are removed. Afterwards the inventory level's occupy quantity is drawn from what
 * remains, and leftovers not under policy C get an F entry.
 */
package kd.scmc.invp.business.step.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.AdjustInfo;
import kd.scmc.invp.business.pojo.FieldMapConf;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.MatchGroup;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.pojo.WarnConfig;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.business.step.strategy.IInvPlanStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanBatchStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanMinMaxStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanPeriodicStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanReorderPointStrategy;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.MatchResultHelper;

/**
 * Plan step whose innerExecute runs the whole matching pass; the two id sets below live for the
 * life of the instance and are shared across all match keys.
 */
public class InvPlanCalcPurDemand extends AbstractInvPlanStep {
    /**
     * Supply entry ids that have already had a whole-quantity adjustment under policy A.
     * buildAdjustInfo relies on add() returning false for repeats, so only the first match of an
     * entry carries the full supply quantity.
     */
    private Set<Long> wholeAdjustIds = new HashSet<>();
    /**
     * Ids of advice documents created in this run. Supply rows whose bill id is in this set get a
     * 36500-day date window on both sides and adjust policy B instead of the per-bill-type
     * settings.
     */
    private Set<Long> adviceIds = new HashSet<>();

    @Override
    public void innerExecute() {
        matchDemandAndSupply();
    }

    /**
     * Attaches one advice map to an advice document, reusing an existing document when the merge
     * key matches, so advices with equal merge-field values become entries of one document.
     * Because getMergeKey appends '$' per field, the key is empty only when no merge fields are
     * configured; then every advice gets its own document keyed by its generated id.
     */
    private void buildAdviseInfo(List<String> mergeBillFields, Map<String, DynamicObject> planAdviseMap, Map<String, Object> planAdvise) {
        String mergeKey = getMergeKey(planAdvise, mergeBillFields);
        if (!StringUtils.isEmpty(mergeKey)) {
            if (!planAdviseMap.containsKey(mergeKey)) {
                planAdviseMap.put(mergeKey, createNewAdvise(planAdvise));
            }
        } else {
            DynamicObject newAdvise = createNewAdvise(planAdvise);
            mergeKey = newAdvise.getString("id");
            planAdviseMap.put(mergeKey, newAdvise);
        }
        // Whichever branch ran, the map now holds the document for mergeKey.
        DynamicObject adviseInfo = planAdviseMap.get(mergeKey);
        // billno carries the document id as a string; newAdviceNums and the supply sort compare
        // against this value, and the numeric id is what adviceIds collects.
        planAdvise.put("billno", adviseInfo.getString("id"));
        planAdvise.put("id", adviseInfo.getLong("id"));
        createNewAdviseEntry(adviseInfo, planAdvise);
    }

    /**
     * 新增分录行
     */
    private void createNewAdviseEntry(DynamicObject adviseInfo, Map<String, Object> planAdvise) {
        // The new entry's seq is the collection size after addNew, so numbering is 1-based: the
        // first entry gets 1, the second 2.
        DynamicObject entry = adviseInfo.getDynamicObjectCollection("entryentity").addNew();
        int seq = adviseInfo.getDynamicObjectCollection("entryentity").size();
        entry.set("seq", seq);
        planAdvise.put("entryentity.seq", seq);
        // Only keys containing 'entryentity' go to the entry, with the prefix stripped; e.g.
        // 'entryentity.qty' sets the entry's qty. Header keys are handled by createNewAdvise.
        for (Map.Entry<String, Object> adviseEntry : planAdvise.entrySet()) {
            if (adviseEntry.getKey().contains("entryentity")) {
                entry.set(adviseEntry.getKey().replace("entryentity.", ""), adviseEntry.getValue());
            }
        }
    }

    /**
     * Creates an invp_plan_advice document with a fresh global id and copies every non-entry key
     * onto its header. For a merged document, only the first advice's header values are kept,
     * since later advices only add entries.
     */
    private DynamicObject createNewAdvise(Map<String, Object> planAdvise) {
        DynamicObject adviseInfo = BusinessDataServiceHelper.newDynamicObject("invp_plan_advice");
        adviseInfo.set("id", DB.genGlobalLongId());
        for (Map.Entry<String, Object> adviseEntry : planAdvise.entrySet()) {
            if (!adviseEntry.getKey().contains("entryentity")) {
                adviseInfo.set(adviseEntry.getKey(), adviseEntry.getValue());
            }
        }
        return adviseInfo;
    }

    /**
     * 需求单转建议
     */
    private Map<String, Object> demand2Advise(Map<String, Object> demandData, FieldMapConf resultMapConf, DynamicObject invLevelInfo, BigDecimal orderQty) {
        Map<String, Object> planAdvise = resultMapConf.getTargetValue(demandData);
        planAdvise.put("entryentity.unpushqty", planAdvise.getOrDefault("entryentity.qty", BigDecimal.ZERO));
        planAdvise.put("plancalnum", ctx.getCalcNum());
        planAdvise.put("planscheme", ctx.getSchemeId());
        planAdvise.put("org", ctx.getPlanOrg());
        planAdvise.put("creator", RequestContext.get().getCurrUserId());
        planAdvise.put("entryentity.planuser", invLevelInfo.get("planner"));
        planAdvise.put("entryentity.plangroup", invLevelInfo.get("plangroup"));
        planAdvise.put("entryentity.qty", orderQty);
        planAdvise.put("entryentity.confirmqty", orderQty);
        planAdvise.put("entryentity.unpushqty", orderQty);
        return planAdvise;
    }

    /**
     * Matches what is left of one demand row against a freshly built advice supply, using the
     * smaller quantity with adjust type A and zero adjust quantity. Both rows are reduced in
     * place. Example: demand 30 and advice supply 50 give a match of 30, leaving demand 0 and
     * supply 20 in the list for later demands and level occupation. A null supply quantity counts
     * as zero, and nothing is recorded once the demand is no longer positive.
     */
    private void matchDemAndAdviseSup(Object[] demandBill, Object[] advise2Supply, String dateMsg, Long invLevelId) {
        Integer demandQtyIndex = ctx.getDemandFieldIndexMap().get("qty");
        Integer supplyQtyIndex = ctx.getSupplyFieldIndexMap().get("baseqty");
        BigDecimal demandQty = (BigDecimal) demandBill[demandQtyIndex];
        if (ctx.isDebugMode())
            infoMsgBuilder.append("advise match demandQty:").append(demandQty).append("\n");
        if (demandQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal supplyBaseQty = advise2Supply[supplyQtyIndex] == null ? BigDecimal.ZERO : (BigDecimal) advise2Supply[supplyQtyIndex];
            if (ctx.isDebugMode())
                infoMsgBuilder.append("advise match supplyBaseQty:").append(supplyBaseQty).append("\n");
            BigDecimal matchQty = demandQty.compareTo(supplyBaseQty) < 0 ? demandQty : supplyBaseQty;
            if (ctx.isDebugMode())
                infoMsgBuilder.append("advise match matchQty:").append(matchQty).append("\n");
            //建议单匹配需求单全部数量
            addMatchResultEntry(demandBill, advise2Supply, new AdjustInfo("A", BigDecimal.ZERO, null), matchQty, dateMsg, invLevelId);
            advise2Supply[supplyQtyIndex] = supplyBaseQty.subtract(matchQty);
            demandBill[demandQtyIndex] = demandQty.subtract(matchQty);
        }
    }

    /**
     * Runs the matching pass over every match key. The delay, lead and policy maps are looked up
     * by the supply row's srcbill value and unboxed to int where used. Every bill type appearing
     * in non-advice supply must therefore have delay and lead entries there.
     */
    private Map<Long, MatchGroup> matchDemandAndSupply() {
        InvPlanScheme scheme = ctx.getScheme();
        //允许推迟天数
        Map<String, Integer> allowDelayTimeMap = scheme.getAllowDelayTime();
        //允许提前期天数
        Map<String, Integer> allowLeadTimeMap = scheme.getAllowLeadTime();
        //建议单据调整策略
        Map<String, String> adjustPolicyMap = scheme.getAdjustPolicyMap();
        Map<String, Integer> supplyFieldIndex = ctx.getSupplyFieldIndexMap();
        Map<String, Integer> demandFieldIndex = ctx.getDemandFieldIndexMap();
        Map<Long, MatchGroup> matchGroupMap = new HashMap<>();
        // Column positions are resolved once; every demand and supply row array is read and
        // written through these.
        int demandQtyIndex = demandFieldIndex.get("qty");
        int demandNumIndex = demandFieldIndex.get("billno");
        int supplyQtyIndex = supplyFieldIndex.get("baseqty");
        int supplyNumIndex = supplyFieldIndex.get("billno");
        int demandDateIndex = demandFieldIndex.get("demanddate");
        int levelMatchKeyIndex = demandFieldIndex.get("invlevelmatchkey");
        int supplyDateIndex = supplyFieldIndex.get("supplydate");
        int supplyBillTypeIndex = supplyFieldIndex.get("srcbill");
        int supplyBillIdIndex = supplyFieldIndex.get("billid");
        int supplyEntryIdIndex = supplyFieldIndex.get("billentryid");
        // The strategy, chosen from the scheme's main plan type, decides when advice is needed,
        // how much to order and how much the level occupies.
        IInvPlanStrategy invPlanStrategy = getStrategy();
        Boolean leadTimeLackAsc = scheme.getLeadTimeLackAsc();
        PlanCalendar planCalendar = ctx.getPlanCalendar();
        // LinkedHashMap keeps advice documents in creation order, keyed by merge key or document
        // id, across all match keys.
        Map<String, DynamicObject> planAdviseMap = new LinkedHashMap<>();
        List<String> mergeBillFields = scheme.getMergeBillFields();
        // billno values of advices created in this run; the level-occupation sort places these
        // supplies right after real balance rows.
        Set<Object> newAdviceNums = new HashSet<>();
        Map<String, List<Object[]>> demandBillMap = ctx.getDemandBillMap();
        for (Map.Entry<String, List<Object[]>> billMapEntry : demandBillMap.entrySet()) {
            String matchKey = billMapEntry.getKey();
            if (ctx.isDebugMode()) {
                infoMsgBuilder.append("matchKey:").append(matchKey).append("\n");
            }
            List<Object[]> demandBills = billMapEntry.getValue();
            if (demandBills.isEmpty()) {
                if (ctx.isDebugMode())
                    infoMsgBuilder.append("no demand bill").append("\n");
                continue;
            }
            // The supply list for the key is created when missing, so advices can be appended even
            // when no supply existed. The list is stored in the context map, so removals and
            // additions here change the context's own data.
            Map<String, List<Object[]>> supplyBillMap = ctx.getSupplyBillMap();
            if (!supplyBillMap.containsKey(matchKey)) {
                supplyBillMap.put(matchKey, new ArrayList<>());
            }
            List<Object[]> supplyBills = supplyBillMap.get(matchKey);
            // The inventory level is taken from the first demand row only; every demand under this
            // key is then handled with that row's level.
            Object[] demandBill = demandBills.get(0);
            String invLevelMatchKey = (String) demandBill[levelMatchKeyIndex];
            // Keys whose level is not in the calculation range are skipped entirely, including
            // occupation and cancel entries for their supplies.
            if (ctx.getCalRange().get(invLevelMatchKey) == null) {
                continue;
            }
            // The calc-range entry gives the level id, which keys the context's inventory level
            // map used for planner, plan group and strategy inputs.
            Long invLevelId = (Long) ctx.getCalRange().get(invLevelMatchKey).get("id");
            DynamicObject invLevelInfo = ctx.getInvLevelMap().get(invLevelId);
            Iterator<Object[]> demandIterator = demandBills.iterator();
            while (demandIterator.hasNext()) {
                demandBill = demandIterator.next();
                if (ctx.isDebugMode())
                    infoMsgBuilder.append("demandBillNum:").append(demandBill[demandNumIndex]).append("\n");
                Date demandDate = (Date) demandBill[demandDateIndex];
                // Dates are truncated and written back into the row, so later window checks and
                // match entries use the truncated value.
                demandDate = InvPlanHelper.getPureDate(demandDate);
                demandBill[demandDateIndex] = demandDate;
                if (ctx.isDebugMode())
                    infoMsgBuilder.append("demandDate:").append(demandDate).append("\n");
                BigDecimal usableBaseQty = BigDecimal.ZERO;
                BigDecimal demandBaseQty = (BigDecimal) demandBill[demandQtyIndex];
                if (ctx.isDebugMode())
                    infoMsgBuilder.append("demandQty:").append(demandBaseQty).append("\n");
                // usableBaseQty starts at minus the demand and grows by the full remaining
                // quantity of each in-window supply. Example: demand 100 with in-window supplies
                // 40 and 30 yields -30; demand 10 with one supply of 50 yields 40.
                usableBaseQty = usableBaseQty.subtract(demandBaseQty);
                Iterator<Object[]> iterator = supplyBills.iterator();
                while (iterator.hasNext()) {
                    Object[] supplyBill = iterator.next();
                    String entityNum = (String) supplyBill[supplyBillTypeIndex];
                    Long supplyId = (Long) supplyBill[supplyBillIdIndex];
                    // Advice-created supplies get a 36500-day window each way; others use the
                    // scheme's days for their bill type. The window runs from demandDate minus
                    // delay days to demandDate plus lead days. Example: a demand on the 10th with
                    // delay 2 and lead 3 accepts supplies dated the 8th through the 13th.
                    int allowDelayTime = adviceIds.contains(supplyId) ? 36500 : allowDelayTimeMap.get(entityNum);
                    int allowLeadTime = adviceIds.contains(supplyId) ? 36500 : allowLeadTimeMap.get(entityNum);
                    Date supplyBeginDate = getPastOrFeatureDate(demandDate, -1 * allowDelayTime);
                    Date supplyEndDate = getPastOrFeatureDate(demandDate, allowLeadTime);
                    if (ctx.isDebugMode()) {
                        infoMsgBuilder.append("supplyBeginDate:").append(supplyBeginDate).append("\t");
                        infoMsgBuilder.append("supplyEndDate:").append(supplyEndDate).append("\n");
                    }
                    if (ctx.isDebugMode())
                        infoMsgBuilder.append("supplyEntityNum:").append(entityNum).append("\n");
                    BigDecimal supplyBaseQty = (BigDecimal) supplyBill[supplyQtyIndex];
                    if (ctx.isDebugMode())
                        infoMsgBuilder.append("supplyBaseQty:").append(supplyBaseQty).append("\n");
                    // Exhausted supplies are dropped from the key's list as soon as a pass reaches
                    // them.
                    if (supplyBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                        iterator.remove();
                        continue;
                    }
                    Date supplyDate = (Date) supplyBill[supplyDateIndex];
                    supplyDate = InvPlanHelper.getPureDate(supplyDate);
                    supplyBill[supplyDateIndex] = supplyDate;
                    if (ctx.isDebugMode())
                        infoMsgBuilder.append("supplyDate:").append(supplyDate).append("\n");
                    // Out-of-window supplies stay in the list for later demands but add nothing to
                    // usableBaseQty.
                    if (supplyDate.compareTo(supplyBeginDate) < 0 || supplyDate.compareTo(supplyEndDate) > 0) {
                        continue;
                    }
                    usableBaseQty = usableBaseQty.add(supplyBaseQty);
                    // The match is the smaller of remaining demand and remaining supply. Once the
                    // demand reaches zero, later in-window supplies still add to usableBaseQty but
                    // produce a zero match.
                    BigDecimal matchBaseQty = (demandBaseQty.compareTo(supplyBaseQty) > 0 ? supplyBaseQty : demandBaseQty);
                    if (ctx.isDebugMode())
                        infoMsgBuilder.append("matchBaseQty:").append(matchBaseQty).append("\n");
                    String adjustPolicy = adviceIds.contains(supplyId) ? "B" : adjustPolicyMap.get(entityNum);
                    if (ctx.isDebugMode())
                        infoMsgBuilder.append("adjustPolicy:").append(adjustPolicy).append("\n");
                    Long entryId = (Long) supplyBill[supplyEntryIdIndex];
                    // Zero matches record no entry and leave both rows unchanged.
                    if (matchBaseQty.compareTo(BigDecimal.ZERO) != 0) {
                        AdjustInfo adjustInfo = buildAdjustInfo(demandDate, entryId, supplyBaseQty, supplyDate, matchBaseQty, adjustPolicy);
                        addMatchResultEntry(demandBill, supplyBill, adjustInfo, matchBaseQty, "", invLevelId);
                        // Under policy A with an adjust date, the supply row's date moves to the
                        // demand date. Later demands then judge its window from the new date.
                        if ("A".equals(adjustPolicy) && adjustInfo.getAdjustDate() != null) {
                            supplyBill[supplyDateIndex] = adjustInfo.getAdjustDate();
                        }
                        demandBaseQty = demandBaseQty.subtract(matchBaseQty);
                        supplyBaseQty = supplyBaseQty.subtract(matchBaseQty);
                        demandBill[demandQtyIndex] = demandBaseQty;
                        supplyBill[supplyQtyIndex] = supplyBaseQty;
                    }
                    // A supply used up by this match is removed so later demands under this key do
                    // not see it.
                    if (((BigDecimal) supplyBill[supplyQtyIndex]).compareTo(BigDecimal.ZERO) == 0) {
                        iterator.remove();
                        continue;
                    }
                }
                //判断需求情况
                if (ctx.isDebugMode()) {
                    infoMsgBuilder.append("usableBaseQty:").append(usableBaseQty).append("\n");
                }
                // Warnings are checked against the balance before any advice quantity is added to
                // it.
                addWarnKeys(usableBaseQty, invLevelInfo);
                // When the strategy asks for advice, one advice is built from the demand row with
                // the strategy's order quantity, and its dates are planned from the demand date.
                if (invPlanStrategy.needCreateAdvise(usableBaseQty, invLevelInfo)) {
                    //计算补货数量
                    BigDecimal orderQty = invPlanStrategy.calcOrderQty(usableBaseQty, invLevelInfo);
                    if (ctx.isDebugMode()) {
                        infoMsgBuilder.append("orderQty:").append(orderQty).append("\n");
                    }
                    if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
                        //创建建议单
                        FieldMapConf resultMapConf = scheme.getDemandModel().getResultMapConf();
                        // getBillMap turns the positional row back into a field-name map for the
                        // mapping config.
                        Map<String, Object> planAdvise = demand2Advise(getBillMap(demandBill, demandFieldIndex), resultMapConf, invLevelInfo, orderQty);
                        //计算计划日期
                        calcAdviseDate(leadTimeLackAsc, planCalendar, demandDate, invLevelInfo, planAdvise);
                        if (ctx.isDebugMode())
                            infoMsgBuilder.append("create one advise").append("\n");
                        //循环计算建议单数量，最多生成100张。
                        List<Map<String, Object>> adviseList = new ArrayList<>();
                        adviseList.add(planAdvise);
                        usableBaseQty = usableBaseQty.add(orderQty);
                        // Only plan type A, the reorder point strategy in getStrategy, repeats the
                        // advice. Copies with the same order quantity are added while the strategy
                        // still asks, each raising usableBaseQty by orderQty. The check ++i < 100
                        // allows 99 copies, so there are at most 100 advices including the first.
                        // Example: usable -250, order 100, and a strategy that asks while usable
                        // is below 0 give balances -150, -50, 50, so three advices.
                        if ("A".equals(scheme.getMainPlanType())) {
                            int i = 0;
                            while (invPlanStrategy.needCreateAdvise(usableBaseQty, invLevelInfo)) {
                                if (++i < 100) {
                                    Map<String, Object> newPlanAdvise = new HashMap<>();
                                    // putAll makes a shallow copy sharing value objects;
                                    // buildAdviseInfo later sets billno and id on each map
                                    // separately.
                                    newPlanAdvise.putAll(planAdvise);
                                    adviseList.add(newPlanAdvise);
                                    usableBaseQty = usableBaseQty.add(orderQty);
                                    if (ctx.isDebugMode())
                                        infoMsgBuilder.append("reorder type create one advise ").append("\n");
                                } else {
                                    break;
                                }
                            }
                        }
                        // Each advice is merged into a document, recorded by id and number, turned
                        // into a supply row appended to this key's list, and matched at once
                        // against the same demand row. Any leftover advice supply stays for later
                        // demands and level occupation.
                        for (Map<String, Object> advise : adviseList) {
                            //建议合并
                            buildAdviseInfo(mergeBillFields, planAdviseMap, advise);
                            // id and billno were set by buildAdviseInfo just above, so these reads
                            // must come after it.
                            adviceIds.add((Long) advise.get("id"));
                            newAdviceNums.add(advise.get("billno"));
                            //匹配供需
                            Object[] advise2Supply = advise2Supply(advise);
                            supplyBills.add(advise2Supply);
                            // Notes any planned advice date earlier than the plan date, for the
                            // match entry's exception text.
                            String dateMsg = getAdviseDateExpMsg(advise);
                            matchDemAndAdviseSup(demandBill, advise2Supply, dateMsg, invLevelId);
                        }
                    }
                }
            }
            //库存点占用
            BigDecimal occupyQty = invPlanStrategy.calcOccupyQty(invLevelInfo);
            if (ctx.isDebugMode()) {
                infoMsgBuilder.append("level occupy start").append("\n");
                infoMsgBuilder.append("occupyQty:").append(occupyQty).append("\n");
            }
            BigDecimal unOccupyQty = occupyQty;
            // Remaining supplies are ordered so that rows whose srcbill is im_inv_realbalance come
            // first, then advices created in this run, then everything else. Occupation therefore
            // takes from them in that order.
            supplyBills.sort((bill1, bill2) -> {
                String entityNum1 = (String) bill1[supplyBillTypeIndex];
                String entityNum2 = (String) bill2[supplyBillTypeIndex];
                int order1 = 3, order2 = 3;
                if ("im_inv_realbalance".equals(entityNum1)) {
                    order1 = 1;
                } else if (newAdviceNums.contains(bill1[supplyNumIndex])) {
                    order1 = 2;
                }
                if ("im_inv_realbalance".equals(entityNum2)) {
                    order2 = 1;
                } else if (newAdviceNums.contains(bill2[supplyNumIndex])) {
                    order2 = 2;
                }
                return order1 - order2;
            });
            for (Object[] supplyBill : supplyBills) {
                String entityNum = (String) supplyBill[supplyBillTypeIndex];
                Long supplyId = (Long) supplyBill[supplyBillIdIndex];
                BigDecimal supplyBaseQty = (BigDecimal) supplyBill[supplyQtyIndex];
                if (ctx.isDebugMode()) {
                    infoMsgBuilder.append("supplyEntity:").append(entityNum).append("\t");
                    infoMsgBuilder.append("supplyNumber:").append(supplyBill[supplyNumIndex]).append("\t");
                    infoMsgBuilder.append("supplyBaseQty:").append(supplyBaseQty).append("\n");
                }
                // Zero or negative remaining supply is skipped entirely, with no occupation or
                // cancel entry.
                if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                String adjustPolicy = adviceIds.contains(supplyId) ? "B" : adjustPolicyMap.get(entityNum);
                // While occupation remains, each supply gives the smaller of its remainder and the
                // unoccupied amount. Policy A instead takes the whole remaining supply, which can
                // drive unOccupyQty below zero and end occupation. Example: occupy 100 with
                // supplies 60 and 70 under policy B takes 60, then 40. The 30 left on the second
                // then gets a cancel entry.
                if (unOccupyQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal matchQty = unOccupyQty.compareTo(supplyBaseQty) > 0 ? supplyBaseQty : unOccupyQty;
                    if ("A".equals(adjustPolicy)) {
                        matchQty = supplyBaseQty;
                    }
                    if (ctx.isDebugMode())
                        infoMsgBuilder.append("adjustPolicy").append(adjustPolicy).append("\t")
                                .append("matchQty").append(matchQty).append("\n");
                    // Called before unOccupyQty is reduced, so the entry's demand quantity is the
                    // amount still unoccupied before this supply.
                    addLevelMatchResultEntry(occupyQty, matchQty, unOccupyQty, supplyBill, invLevelInfo);
                    supplyBaseQty = supplyBaseQty.subtract(matchQty);
                    supplyBill[supplyQtyIndex] = supplyBaseQty;
                    unOccupyQty = unOccupyQty.subtract(matchQty);
                }
                // Any positive remainder after demand matching and occupation gets an F entry
                // unless the bill type's policy is C. Advice supplies have policy B, so their
                // positive leftovers get one as well.
                if (supplyBaseQty.compareTo(BigDecimal.ZERO) > 0 && !"C".equals(adjustPolicy)) {
                    if (ctx.isDebugMode()) {
                        infoMsgBuilder.append("cancelQty").append(supplyBaseQty).append("\n");
                    }
                    addCancelMatchResultEntry(supplyBill, invLevelId);
                }
                if (ctx.isDebugMode()) {
                    infoMsgBuilder.append("level occupy end").append("\n");
                }
            }
        }
        // Stores the advice documents from every key in the context.
        ctx.setPlanAdviseMap(planAdviseMap);
        return matchGroupMap;
    }

    /**
     * For each warn config, compares the balance with the level's factor field: condition B warns
     * when the balance is above it, A when below, and equality never warns. The key
     * calcNum_field_condition goes into the context's set, and the message is raised only when the
     * add succeeds. Each field and condition therefore warns once per calculation, however many
     * demands trigger it.
     */
    private void addWarnKeys(BigDecimal usableBaseQty, DynamicObject invLevelInfo) {
        List<WarnConfig> warnConfigs = ctx.getScheme().getWarnConfigs();
        String calcNum = ctx.getCalcNum();
        for (WarnConfig warnConfig : warnConfigs) {
            String levelFactorField = warnConfig.getLevelFactorField();
            String warnCondition = warnConfig.getWarnCondition();
            BigDecimal factorValue = invLevelInfo.getBigDecimal(levelFactorField);
            boolean needWarn = ("B".equals(warnCondition) && usableBaseQty.compareTo(factorValue) > 0) || ("A".equals(warnCondition) && usableBaseQty.compareTo(factorValue) < 0);
            if (needWarn) {
                String warnKey = calcNum + "_" + levelFactorField + "_" + warnCondition;
                if (ctx.getWarnKeySet().add(warnKey)) {
                    InvPlanHelper.addWarnMessage(warnKey);
                }
            }
        }
    }

    /**
     * Builds one line for each advice date (prepare, start, finish) that is before the plan date;
     * missing dates are ignored.
     */
    private String getAdviseDateExpMsg(Map<String, Object> advise) {
        Date planDate = ctx.getPlanDate();
        Date prepareDate = (Date) advise.get("entryentity.plandate");
        Date startDate = (Date) advise.get("entryentity.startdate");
        Date finishDate = (Date) advise.get("entryentity.finishdate");
        StringBuilder expMsgSb = new StringBuilder();
        if (prepareDate != null && prepareDate.before(planDate)) {
            expMsgSb.append(InvPlanHelper.loadKDString("新增计划的准备日期在过去。", "InvPlanCalcPurDemand_5")).append("\n");
        }
        if (startDate != null && startDate.before(planDate)) {
            expMsgSb.append(InvPlanHelper.loadKDString("新增计划的开始日期在过去。", "InvPlanCalcPurDemand_6")).append("\n");
        }
        if (finishDate != null && finishDate.before(planDate)) {
            expMsgSb.append(InvPlanHelper.loadKDString("新增计划的结束日期在过去", "InvPlanCalcPurDemand_7")).append("\n");
        }
        return expMsgSb.toString();
    }

    /**
     * Plans advice dates from the demand date on the plan calendar. When post-processing, delivery
     * and pre-processing times are all positive, the chain runs usable, finish, start, prepare,
     * each step using one time with flag true. Otherwise a single lead time links the usable date
     * to the prepare date.
     */
    private void calcAdviseDate(Boolean leadTimeLackAsc, PlanCalendar planCalendar, Date demandDate, DynamicObject invLevelInfo, Map<String, Object> planAdvise) {
        int postTime = invLevelInfo.getInt("postprocessingtime");
        int deliveryTime = invLevelInfo.getInt("deliverytime");
        int preTime = invLevelInfo.getInt("preprocessingtime");
        int leadTime = invLevelInfo.getInt("leadtime");
        if (postTime > 0 && deliveryTime > 0 && preTime > 0) {
            Date usableDate = demandDate;
            Date planFinishDate = planCalendar.getDate(usableDate, true, postTime).getTime();
            Date planStartDate = planCalendar.getDate(planFinishDate, true, deliveryTime).getTime();
            Date planPrepareDate = planCalendar.getDate(planStartDate, true, preTime).getTime();
            // If the prepare date lies before the plan date and leadTimeLackAsc is set, the
            // prepare date is pinned to the plan date. The chain is then recomputed the other way
            // with flag false, so the usable date is derived from the plan date instead of the
            // demand date.
            if (planPrepareDate.before(ctx.getPlanDate()) && leadTimeLackAsc) {
                planPrepareDate = ctx.getPlanDate();
                planStartDate = planCalendar.getDate(planPrepareDate, false, preTime).getTime();
                planFinishDate = planCalendar.getDate(planStartDate, false, deliveryTime).getTime();
                usableDate = planCalendar.getDate(planFinishDate, false, postTime).getTime();
            }
            planAdvise.put("entryentity.date", usableDate);
            planAdvise.put("entryentity.finishdate", planFinishDate);
            planAdvise.put("entryentity.startdate", planStartDate);
            planAdvise.put("entryentity.plandate", planPrepareDate);
        } else {
            Date usableDate = demandDate;
            Date planPrepareDate = planCalendar.getDate(usableDate, true, leadTime).getTime();
            if (planPrepareDate.before(ctx.getPlanDate()) && leadTimeLackAsc) {
                planPrepareDate = ctx.getPlanDate();
                usableDate = planCalendar.getDate(planPrepareDate, false, leadTime).getTime();
            }
            // This path does not set start and finish dates itself.
            planAdvise.put("entryentity.date", usableDate);
            planAdvise.put("entryentity.plandate", planPrepareDate);
        }
    }

    /**
     * Turns an advice map into a supply row using the supply model's result-to-supply mapping.
     * originbaseqty starts equal to baseqty, and flexmetricid gets the match-dimension string for
     * the supply model's match fields. Every key produced must exist in the supply field index
     * map, since each is used as an array position; unmapped columns stay null.
     */
    private Object[] advise2Supply(Map<String, Object> planAdvise) {
        FieldMapConf result2supMapConf = ctx.getScheme().getSupplyModel().getResult2supMapConf();
        Map<String, Object> supplyBill = result2supMapConf.getTargetValue(planAdvise);
        supplyBill.put("originbaseqty", supplyBill.get("baseqty"));
        List<String> matchFields = ctx.getScheme().getDemand2SupplyMatchCof().getFields("invp_supply_model");
        supplyBill.put("flexmetricid", getMatchDimensionValue(supplyBill, matchFields));
        Map<String, Integer> supFieldIndex = ctx.getSupplyFieldIndexMap();
        Object[] supplyValues = new Object[supFieldIndex.size()];
        for (Map.Entry<String, Object> supplyBillEntry : supplyBill.entrySet()) {
            supplyValues[supFieldIndex.get(supplyBillEntry.getKey())] = supplyBillEntry.getValue();
        }
        return supplyValues;
    }

    /**
     * Joins each match field's value with a trailing '$', using a reference object's id and the
     * text 'null' for missing values. Example: fields [material, unit] with material id 5 and no
     * unit give '5$null$'.
     */
    private String getMatchDimensionValue(Map<String, Object> supplyBill, List<String> matchFields) {
        StringBuilder filedSb = new StringBuilder();
        Object fieldValue = null;
        for (String matchField : matchFields) {
            fieldValue = supplyBill.get(matchField);
            if (supplyBill.get(matchField) instanceof DynamicObject) {
                fieldValue = ((DynamicObject) supplyBill.get(matchField)).get("id");
            }
            if (fieldValue == null) {
                fieldValue = "null";
            }
            filedSb.append(fieldValue).append("$");
        }
        return filedSb.toString();
    }

    /**
     * Joins the merge fields the same '$' way; absent keys write 'null', and a present null value
     * also prints 'null' through StringBuilder.append. An empty field list gives an empty key,
     * which buildAdviseInfo treats as no merging.
     */
    private String getMergeKey(Map<String, Object> planAdvise, List<String> mergeBillFields) {
        StringBuilder mergeKeyBuilder = new StringBuilder();
        for (String mergeBillField : mergeBillFields) {
            if (planAdvise.containsKey(mergeBillField)) {
                mergeKeyBuilder.append(planAdvise.get(mergeBillField));
            } else {
                mergeKeyBuilder.append("null");
            }
            mergeKeyBuilder.append("$");
        }
        return mergeKeyBuilder.toString();
    }

    /**
     * Records one occupation entry whose demand side is the inventory level itself: bill type
     * invp_invlevel, its number as billno, its id as invlevel and demand bill id, and the supply
     * date as demand date. Supply quantity is the amount taken, demand quantity is the amount
     * unoccupied before it, and source demand quantity is the total. Example: occupy 100 with
     * supplies 60 and 70 gives entries (60, 100, 100) and (40, 40, 100).
     */
    private void addLevelMatchResultEntry(BigDecimal occupyQty, BigDecimal matchQty, BigDecimal unOccupyQty, Object[] supplyBill, DynamicObject invLevelInfo) {
        Map<String, Integer> supplyFieldIndexMap = ctx.getSupplyFieldIndexMap();
        Long matchResultId = ctx.getMatchDetailId();
        Map<String, Integer> matchEntryIndexMap = ctx.getMatchEntryIndexMap();
        MatchResultHelper matchResultHelper = ctx.getMatchResultHelper();
        Object[] matchResultEntry = matchResultHelper.newEntry();
        matchResultEntry[matchEntryIndexMap.get("id")] = matchResultId;
        matchResultEntry[matchEntryIndexMap.get("entryid")] = DB.genGlobalLongId();
        Map<String, String> supplyFieldMap = ctx.getSupply2MatchMap();
        for (Map.Entry<String, String> supplyEntry : supplyFieldMap.entrySet()) {
            Object supplyValue = supplyBill[supplyFieldIndexMap.get(supplyEntry.getValue())];
            // Empty values are skipped, leaving that column as newEntry created it; dates become
            // Timestamps.
            if (!ObjectUtils.isEmpty(supplyValue)) {
                if (supplyValue instanceof Date) {
                    supplyValue = new Timestamp(((Date) supplyValue).getTime());
                }
                matchResultEntry[matchEntryIndexMap.get(supplyEntry.getKey())] = supplyValue;
            }
        }
        matchResultEntry[matchEntryIndexMap.get("supplyqty")] = matchQty;
        matchResultEntry[matchEntryIndexMap.get("demandqty")] = unOccupyQty;
        matchResultEntry[matchEntryIndexMap.get("srcdemandqty")] = occupyQty;
        Object supplyDate = supplyBill[supplyFieldIndexMap.get("supplydate")] == null ? null : new Timestamp(((Date) supplyBill[supplyFieldIndexMap.get("supplydate")]).getTime());
        matchResultEntry[matchEntryIndexMap.get("demanddate")] = supplyDate;
        matchResultEntry[matchEntryIndexMap.get("dembilltype")] = "invp_invlevel";
        matchResultEntry[matchEntryIndexMap.get("billno")] = invLevelInfo.get("number");
        matchResultEntry[matchEntryIndexMap.get("dembillseq")] = 0;
        matchResultEntry[matchEntryIndexMap.get("adjustsuggest")] = "A";
        String expMsg = InvPlanHelper.loadKDString("库存水位占用", "InvPlanCalcPurDemand_0");
        matchResultEntry[matchEntryIndexMap.get("exception")] = expMsg;
        matchResultEntry[matchEntryIndexMap.get("exception_tag")] = expMsg;
        // Sequence numbers come from the shared context counter, so entries from all three writers
        // here are numbered in creation order.
        matchResultEntry[matchEntryIndexMap.get("seq")] = ctx.getMatchEntrySeq().getAndIncrement();
        matchResultEntry[matchEntryIndexMap.get("invlevel")] = invLevelInfo.getLong("id");
        matchResultEntry[matchEntryIndexMap.get("demandbillid")] = invLevelInfo.getLong("id");
        matchResultHelper.addEntry(matchResultEntry);
        // Counts every match entry this step writes.
        processDataCount++;
    }

    /**
     * Records the supply's whole remaining base quantity with adjust suggestion F and no
     * demand-side fields, for supply left over after demand matching and level occupation.
     */
    private void addCancelMatchResultEntry(Object[] supplyBill, Long invLevelId) {
        Map<String, Integer> supplyFieldIndexMap = ctx.getSupplyFieldIndexMap();
        BigDecimal supplyQty = (BigDecimal) supplyBill[supplyFieldIndexMap.get("baseqty")];
        Long matchResultId = ctx.getMatchDetailId();
        MatchResultHelper matchResultHelper = ctx.getMatchResultHelper();
        Object[] matchResultEntry = matchResultHelper.newEntry();
        Map<String, Integer> matchEntryIndexMap = ctx.getMatchEntryIndexMap();
        matchResultEntry[matchEntryIndexMap.get("id")] = matchResultId;
        matchResultEntry[matchEntryIndexMap.get("entryid")] = DB.genGlobalLongId();
        Map<String, String> supplyFieldMap = ctx.getSupply2MatchMap();
        for (Map.Entry<String, String> supplyEntry : supplyFieldMap.entrySet()) {
            Object supplyValue = supplyBill[supplyFieldIndexMap.get(supplyEntry.getValue())];
            if (!ObjectUtils.isEmpty(supplyValue)) {
                if (supplyValue instanceof Date) {
                    supplyValue = new Timestamp(((Date) supplyValue).getTime());
                }
                matchResultEntry[matchEntryIndexMap.get(supplyEntry.getKey())] = supplyValue;
            }
        }
        matchResultEntry[matchEntryIndexMap.get("supplyqty")] = supplyQty;
        matchResultEntry[matchEntryIndexMap.get("adjustsuggest")] = "F";
        matchResultEntry[matchEntryIndexMap.get("seq")] = ctx.getMatchEntrySeq().getAndIncrement();
        matchResultEntry[matchEntryIndexMap.get("invlevel")] = invLevelId;
        matchResultHelper.addEntry(matchResultEntry);
        processDataCount++;
    }

    /**
     * Writes one demand-supply match entry: demand and supply fields copied through their match
     * maps, supply quantity set to the matched amount, and adjust type, quantity and date from
     * adjustInfo. The exception text collects past-date notes, then the advice date message, then
     * the note for type B or D.
     */
    private void addMatchResultEntry(Object[] demandBill, Object[] supplyBill, AdjustInfo adjustInfo, BigDecimal matchQty, String dateMsg, Long invLevelId) {
        StringBuilder expMsgSb = new StringBuilder();
        Map<String, Integer> supplyFieldIndexMap = ctx.getSupplyFieldIndexMap();
        Map<String, Integer> demandFieldIndexMap = ctx.getDemandFieldIndexMap();
        Long matchResultId = ctx.getMatchDetailId();
        //组装匹配明细
        Map<String, Integer> matchEntryIndexMap = ctx.getMatchEntryIndexMap();
        MatchResultHelper matchResultHelper = ctx.getMatchResultHelper();
        Object[] matchResultEntry = matchResultHelper.newEntry();
        matchResultEntry[matchEntryIndexMap.get("id")] = matchResultId;
        matchResultEntry[matchEntryIndexMap.get("entryid")] = DB.genGlobalLongId();
        Map<String, String> demandFieldMap = ctx.getDemand2MatchMap();
        Map<String, String> supplyFieldMap = ctx.getSupply2MatchMap();
        for (Map.Entry<String, String> demandEntry : demandFieldMap.entrySet()) {
            Object demandValue = demandBill[demandFieldIndexMap.get(demandEntry.getValue())];
            if (!ObjectUtils.isEmpty(demandValue)) {
                if (demandValue instanceof Date) {
                    demandValue = new Timestamp(((Date) demandValue).getTime());
                }
                matchResultEntry[matchEntryIndexMap.get(demandEntry.getKey())] = demandValue;
            }
        }
        for (Map.Entry<String, String> supplyEntry : supplyFieldMap.entrySet()) {
            Object supplyValue = supplyBill[supplyFieldIndexMap.get(supplyEntry.getValue())];
            if (!ObjectUtils.isEmpty(supplyValue)) {
                if (supplyValue instanceof Date) {
                    supplyValue = new Timestamp(((Date) supplyValue).getTime());
                }
                matchResultEntry[matchEntryIndexMap.get(supplyEntry.getKey())] = supplyValue;
            }
        }
        Date planDate = ctx.getPlanDate();
        Date demandDate = (Date) demandBill[demandFieldIndexMap.get("demanddate")];
        Date supplyDate = (Date) supplyBill[supplyFieldIndexMap.get("supplydate")];
        if (demandDate != null && demandDate.before(planDate)) {
            expMsgSb.append(InvPlanHelper.loadKDString("需求日期在过去", "InvPlanCalcPurDemand_3")).append("\n");
        }
        if (supplyDate != null && supplyDate.before(planDate)) {
            expMsgSb.append(InvPlanHelper.loadKDString("供应日期在过去", "InvPlanCalcPurDemand_4")).append("\n");
        }
        expMsgSb.append(dateMsg);
        matchResultEntry[matchEntryIndexMap.get("supplyqty")] = matchQty;
        if (adjustInfo != null) {
            String adjustType = adjustInfo.getAdjustType();
            matchResultEntry[matchEntryIndexMap.get("adjustsuggest")] = adjustType;
            if ("B".equals(adjustType)) {
                expMsgSb.append(InvPlanHelper.loadKDString("建议提前", "InvPlanCalcPurDemand_1")).append("\n");
            }
            if ("D".equals(adjustType)) {
                expMsgSb.append(InvPlanHelper.loadKDString("建议延后", "InvPlanCalcPurDemand_2")).append("\n");
            }
            matchResultEntry[matchEntryIndexMap.get("adjustqty")] = adjustInfo.getAdjustQty();
            Object adjustDate = adjustInfo.getAdjustDate() == null ? null : new Timestamp(adjustInfo.getAdjustDate().getTime());
            matchResultEntry[matchEntryIndexMap.get("adjustdate")] = adjustDate;
        }
        matchResultEntry[matchEntryIndexMap.get("seq")] = ctx.getMatchEntrySeq().getAndIncrement();
        String expMsg = expMsgSb.toString();
        matchResultEntry[matchEntryIndexMap.get("exception_tag")] = expMsg;
        // exception_tag keeps the full text; exception is cut to its first 200 characters only
        // when longer than 250.
        if (expMsg.length() > 250) {
            expMsg = expMsg.substring(0, 200);
        }
        matchResultEntry[matchEntryIndexMap.get("exception")] = expMsg;
        matchResultEntry[matchEntryIndexMap.get("invlevel")] = invLevelId;
        matchResultHelper.addEntry(matchResultEntry);
        processDataCount++;
    }


    /**
     * Chooses the adjust type from date order: supply before demand gives D, after gives B, and
     * the same day stays A. An empty policy or C always yields A with zero quantity and no date.
     * For B or D the adjust date is the demand date and the quantity is the match, except under
     * policy A, where an entry's first match adjusts the whole remaining supply and later matches
     * fall back to A. Example: supply 80 on the 15th, demand 50 on the 10th, first match under
     * policy A: B, 80, the 10th.
     */
    private AdjustInfo buildAdjustInfo(Date demandDate, Long entryId, BigDecimal supplyBaseQty, Date supplyDate, BigDecimal matchQty, String adjustPolicy) {
        String adjustType = "A";
        BigDecimal adjustBaseQty = BigDecimal.ZERO;
        Date adjustDate = null;
        if (!StringUtils.isEmpty(adjustPolicy) && !"C".equals(adjustPolicy)) {
            if (supplyDate.before(demandDate)) {
                adjustType = "D";
            }
            if (supplyDate.after(demandDate)) {
                adjustType = "B";
            }
            if (!adjustType.equals("A")) {
                adjustDate = demandDate;
                adjustBaseQty = matchQty;
                if ("A".equals(adjustPolicy)) {
                    if (wholeAdjustIds.add(entryId)) {
                        adjustBaseQty = supplyBaseQty;
                    } else {
                        adjustType = "A";
                        adjustBaseQty = BigDecimal.ZERO;
                        adjustDate = null;
                    }
                }
            }
        }
        if (ctx.isDebugMode()) {
            infoMsgBuilder.append("adjustType:").append(adjustType).append("\t");
            infoMsgBuilder.append("adjustBaseQty:").append(adjustBaseQty).append("\t");
            infoMsgBuilder.append("adjustDate:").append(adjustDate).append("\n");
        }
        return new AdjustInfo(adjustType, adjustBaseQty, adjustDate);
    }

    /**
     * 获取某天之前或之后的日期。负数为日期之前，正数为日期之后
     */
    private Date getPastOrFeatureDate(Date originDate, int dayCount) {
        // Uses a default-time-zone Calendar and adds whole calendar days, not plan-calendar days;
        // e.g. the 10th with -2 gives the 8th.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(originDate);
        calendar.add(Calendar.DATE, dayCount);
        return calendar.getTime();
    }

    /**
     * Type A gives the reorder point strategy, D periodic and E batch; any other value falls back
     * to min-max. The plan type must not be null, since switching on a null String throws.
     */
    private IInvPlanStrategy getStrategy() {
        String planType = ctx.getScheme().getMainPlanType();
        IInvPlanStrategy invPlanStrategy = new InvPlanMinMaxStrategy();
        switch (planType) {
            case "A":
                invPlanStrategy = new InvPlanReorderPointStrategy();
                break;
            case "D":
                invPlanStrategy = new InvPlanPeriodicStrategy();
                break;
            case "E":
                invPlanStrategy = new InvPlanBatchStrategy();
                break;
            default:
                break;
        }
        return invPlanStrategy;
    }

    /**
     * Rebuilds a field-name map from a positional row, including every indexed column even when
     * its value is null.
     */
    public Map<String, Object> getBillMap(Object[] bill, Map<String, Integer> indexMap) {
        Map<String, Object> demandData = new HashMap<>(16);
        for (Map.Entry<String, Integer> indexEntry : indexMap.entrySet()) {
            demandData.put(indexEntry.getKey(), bill[indexEntry.getValue()]);
        }
        return demandData;
    }
}
