/*
 * Works out which inventory levels (invp_invlevel) a planning run may calculate against, and, when
 * the scheme enables it, recalculates inventory levels through a level-update scheme. initCalRange
 * builds a filter list from the scheme, queries the matching levels, and keeps only rows whose
 * material is enabled for that level's organization, as checked by getOrgUsableMaterial. The
 * result goes into the context's calculation range, keyed by match key. updateInvLevel hands a
 * separate filter from buildQFilter to the level-update helper and reports the success and failure
 * counts.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvLevelDimension;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.MatchMappingConfig;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.business.step.InvpLevelUpdateResult;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLevelUpdateSchemeHelper;
import kd.scmc.invp.common.helper.QFilterHelper;

/**
 * @Description 更新库存水位
 */
public class InvPlanUpdateInvLevel extends AbstractInvPlanStep {

    @Override
    public void innerExecute() {
    }

    /**
     * 获取限定的库存水位范围，用于后续计算
     */
    private void initCalRange() {
        InvPlanScheme scheme = ctx.getScheme();
        InvLevelDimension dimension = scheme.getDimension();

        String mainPlanType = scheme.getMainPlanType();
        List<Long> planner = scheme.getPlanner();
        List<Long> planGroup = scheme.getPlanGroup();

        List<QFilter> filters = new ArrayList<>();
        // Levels must be enabled, have status "C", and use the scheme's dimension and main plan
        // type.
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("dimension", "=", dimension.getId()));
        filters.add(new QFilter("mainplantype", "=", mainPlanType));
        // An empty planner or plan-group list adds no condition, so every planner or group is
        // allowed.
        if (planner.size() > 0) {
            filters.add(new QFilter("planner", "in", planner));
        }
        if (planGroup.size() > 0) {
            filters.add(new QFilter("plangroup", "in", planGroup));
        }
        // 与调整策略中的组织相关联，需要传入
        if (dimension.getDimensions().contains("bos_org")) {
            // When the dimension includes an organization, levels are limited to the organizations
            // that have an entry in the scheme's supply policy map.
            Set<Long> demandOrgs = scheme.getSupplyPolicyMap().keySet();
            QFilter filter = new QFilter("bos_org", "in", demandOrgs);
            filters.add(filter);
        }
        // 库存水位过滤条件
        String invLevelFilterJson = scheme.getInvLevelFilterJson();
        if (!StringUtils.isEmpty(invLevelFilterJson)) {
            // The stored filter JSON is turned into a FilterCondition and built into a QFilter
            // against the invp_invlevel metadata.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(invLevelFilterJson, FilterCondition.class);

            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter levelFilter = filterBuilder.getQFilter();

            filters.add(levelFilter);
        }
        // 根据计划组织进行控制
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", ctx.getPlanOrg());
        // Keeps only the level records the planning organization is allowed to use as base data.
        filters.add(baseDataFilter);

        // 获取有效的 物料 + 库存组织， 因为需求中可能存在无效的物料+组织，需要进行剔除
        MatchMappingConfig demand2LevelMatchCof = scheme.getDemand2LevelMatchCof();
        List<String> fields = demand2LevelMatchCof.getFields("invp_invlevel");
        // The selector is "id" plus each field the demand-to-level mapping uses on invp_invlevel.
        StringBuilder selectorBuilder = new StringBuilder("id");
        for (String field : fields) {
            selectorBuilder.append(",").append(field);
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_invlevel",
            selectorBuilder.toString(), filters.toArray(new QFilter[0]), "");
        DataSet targetSet = demand2LevelMatchCof.getTargetInfoMap(dataSet, "invp_invlevel");
        // 存储水位集合中可用的物料属性
        Map<String, String> fieldMap = demand2LevelMatchCof.getFieldMap("invp_demand_model", "invp_invlevel");
        // These give the invp_invlevel field names mapped from the demand model's "org" and
        // "materiel" fields.
        String orgField = fieldMap.get("org");
        String materialField = fieldMap.get("materiel");
        // A DataSet is consumed when iterated, so the helper gets a copy and targetSet stays
        // readable for the loop below.
        Map<Long, Set<Long>> orgMatIdSet = getOrgUsableMaterial(orgField, materialField, targetSet.copy());
        // 使用有效的组织物料进行过滤
        Map<String, Map<String, Object>> calRange = new HashMap<>(16);
        for (Row row : targetSet) {
            // With organization 1 allowed only material 10, a row for (1, 10) is kept and a row
            // for (1, 11) is dropped.
            if (orgMatIdSet.get(row.getLong(orgField)).contains(row.get(materialField))) {
                // Rows with the same match key overwrite each other, so the last one read wins.
                calRange.put(InvPlanHelper.getMatchKey(row, demand2LevelMatchCof.getFields("invp_invlevel")),
                    RowUtil.toMap(row));
            }
        }
        ctx.setCalRange(calRange);
    }

    /**
     * Groups the level rows' material ids by organization, then asks bd_material which of them are
     * enabled, have status "C" and are usable by that organization. It returns organization to
     * material master ids, e.g. {1: {10}} when only material 10 of {10, 11} passes.
     */
    private Map<Long, Set<Long>> getOrgUsableMaterial(String orgField, String materialField, DataSet levelDataSet) {
        Map<Long, Set<Long>> orgMatIdSet = new HashMap<>();
        QFilter statusFilter = new QFilter("status", "=", "C").and("enable", "=", "1");
        // 按照组织进行遍历
        Map<Long, Set<Long>> org2MatIdSet = new HashMap<>();
        for (Row row : levelDataSet) {
            Long orgId = row.getLong(orgField);
            if (!org2MatIdSet.containsKey(orgId)) {
                org2MatIdSet.put(orgId, new HashSet<>());
            }
            org2MatIdSet.get(orgId).add(row.getLong(materialField));
        }
        // Runs one bd_material query per distinct organization, because the base-data filter
        // depends on the organization.
        for (Map.Entry<Long, Set<Long>> orgMatEntry : org2MatIdSet.entrySet()) {
            Long orgId = orgMatEntry.getKey();
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            QFilter rangeFilter = new QFilter("id", "in", orgMatEntry.getValue());

            DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                "masterid", new QFilter[] {statusFilter, baseDataFilter, rangeFilter}, "");
            // Each organization gets an entry even when no material passes, so the caller's lookup
            // finds an empty set.
            if (!orgMatIdSet.containsKey(orgId)) {
                orgMatIdSet.put(orgId, new HashSet<>());
            }
            for (Row row : matDataSet) {
                orgMatIdSet.get(orgId).add(row.getLong("masterid"));
            }
        }
        return orgMatIdSet;
    }

    /**
     * 更新库存水位表
     */
    private void updateInvLevel() {
        InvPlanScheme scheme = ctx.getScheme();
        DynamicObject levelUpdateScheme = scheme.getLevelUpdateScheme();
        // 判断是否需要更新库存水位，否则跳过执行
        if (scheme.isUpdateLevel() && levelUpdateScheme != null) {
            // The filter comes from buildQFilter, not from the calculation range built in
            // initCalRange.
            InvpLevelUpdateResult result = InvpLevelUpdateSchemeHelper.levelUpdateCalc(false, levelUpdateScheme, buildQFilter(scheme));
            // The total counts every level record the update examined, whether it succeeded or
            // failed.
            processDataCount += result.getTotal();
            if (result.getTotal() == 0) {
                infoMsgBuilder.append(ResManager.loadKDString("没有查询到对应的库存水位信息。", "INVP-E-322614", "scmc-invp-formplugin", new Object[0]));
            } else {
                int failNum = result.getFailNum();
                infoMsgBuilder
                    .append(ResManager.loadKDString("库存水位信息更新成功：{0}条，失败：{1}条。", "INVP-S-283368", "scmc-invp-formplugin",
                        new Object[] {result.getSuccessNum(), failNum}));
                // Failure reasons are appended only when at least one record failed.
                if (failNum > 0) {
                    infoMsgBuilder.append(result.getFailReasonString());
                }
            }
        }

    }

    /**
     * Unlike initCalRange, the organization condition here comes from scheme.getBosOrg() rather
     * than the supply policy map, and the planning organization is passed to the helper.
     */
    private List<QFilter> buildQFilter(InvPlanScheme scheme) {
        // 过滤条件
        Long dimension = scheme.getDimension().getId();
        String mainPlanType = scheme.getMainPlanType();
        List<Long> planner = scheme.getPlanner();
        List<Long> planGroup = scheme.getPlanGroup();
        List<Long> bosOrg = scheme.getBosOrg();
        String invLevelFilterJson = scheme.getInvLevelFilterJson();
        return QFilterHelper.buildInvLevelQFilter(ctx.getPlanOrg(), dimension, planner, planGroup, bosOrg, mainPlanType, invLevelFilterJson);
    }

}
