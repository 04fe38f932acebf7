/*
 * Builds the set of inventory level rows that an inventory planning run will calculate, then
 * refreshes inventory levels. innerExecute calls initCalRange first. That method queries enabled
 * inventory level records with status C that match the scheme's dimension, main plan type,
 * planners, plan groups, demand orgs, saved filter and the plan org's base data scope. It keeps
 * only rows whose material is usable in that row's org and stores them in ctx keyed by match key.
 * An empty range fails the step; otherwise period levels are updated, the optional level update
 * scheme runs, and level data is initialized outside batch calculation.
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
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLevelUpdateSchemeHelper;
import kd.scmc.invp.common.helper.QFilterHelper;

/**
 * 获取物料计算范围
 */
public class InvPlanGetMatRange extends AbstractInvPlanStep {

	@Override
	public void innerExecute() {
		// This must run before the next line, because it is what fills the calculation range that
		// is read from ctx.
		initCalRange();
		Map<String, Map<String, Object>> calRange = ctx.getCalRange();
		processDataCount = calRange.size();
		// Zero means that no level row passed both the query filters and the usable-material
		// check, so the step is marked as an error and no level update happens.
		if (processDataCount == 0) {
			errorMsgBuilder.append(InvPlanHelper.loadKDString("无符合条件的物料，请检查库存水位信息配置",
					"InvPlanGetMatRange_0"));
			stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_ERROR);
		} else {
			updateInvLevel();
			// In batch calculation the initialization of inventory level data is skipped here.
			if (!ctx.getBatchCal()) {
				// 初始化库存水位数据
				InvPlanHelper.initInvLevel(ctx);
			}
		}
	}
	
	/**
	 * 更新库存水位
	 */
	private void updateInvLevel() {
		// 更新周期水位
		InvPlanHelper.updatePeriodcLevel(ctx);
		
		InvPlanScheme scheme = ctx.getScheme();
		DynamicObject levelUpdateScheme = scheme.getLevelUpdateScheme();
		// The full level update runs only when the scheme enables updating and carries an update
		// scheme; otherwise only the period levels above are refreshed.
		if(scheme.isUpdateLevel() && levelUpdateScheme != null) {//更新库存水位
			InvpLevelUpdateResult result = InvpLevelUpdateSchemeHelper.levelUpdateCalc(false, levelUpdateScheme, buildQFilter(scheme));
            // With a total of zero, only a "nothing found" message is added; otherwise success and
            // failure counts are reported, with failure reasons appended only when at least one
            // record failed.
            if (result.getTotal() == 0) {
                infoMsgBuilder.append(ResManager.loadKDString("没有查询到对应的库存水位信息。",
                        "INVP-E-322614", "scmc-invp-formplugin"));
            } else {
                int failNum = result.getFailNum();
                infoMsgBuilder.append(ResManager.loadKDString("库存水位信息更新成功：{0}条，失败：{1}条。",
                        "INVP-S-283368", "scmc-invp-formplugin", result.getSuccessNum(),
                        failNum));
                if (failNum > 0) {
                    infoMsgBuilder.append(result.getFailReasonString());
                }
            }
		}
	}

	/**
	 * 获取物料计算范围，即满足水位的物料范围
	 */
	public void initCalRange() {
		InvPlanScheme scheme = ctx.getScheme();
		InvLevelDimension dimension = scheme.getDimension();
		String mainPlanType = scheme.getMainPlanType();
		List<Long> planner = scheme.getPlanner();
		List<Long> planGroup = scheme.getPlanGroup();

		// 库存水位过滤条件
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("dimension", "=", dimension.getId()));
		filters.add(new QFilter("mainplantype", "=", mainPlanType));
		// An empty planner or plan group list adds no condition, so every planner or group passes.
		if (planner.size() > 0) {
			filters.add(new QFilter("planner", "in", planner));
		}
		if (planGroup.size() > 0) {
			filters.add(new QFilter("plangroup", "in", planGroup));
		}
		// The org condition is added only when the level dimension includes bos_org, and it uses
		// the orgs that have a supply policy in the scheme.
		if (dimension.getDimensions().contains("bos_org")) {
			Set<Long> demandOrgs = scheme.getSupplyPolicyMap().keySet();
			filters.add(new QFilter("bos_org", "in", demandOrgs));
		}

		// 筛选过滤条件
		String invLevelFilterJson = scheme.getInvLevelFilterJson();
		// The saved filter JSON is turned into a QFilter against the invp_invlevel metadata;
		// buildFilter must be called before getQFilter.
		if (!StringUtils.isEmpty(invLevelFilterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(invLevelFilterJson,
					FilterCondition.class);
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
			FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
			filterBuilder.buildFilter();
			filters.add(filterBuilder.getQFilter());
		}

		// 按计划组织过滤库存水位基础数据
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", ctx.getPlanOrg());
		filters.add(baseDataFilter);

		MatchMappingConfig demand2LevelMatchCof = scheme.getDemand2LevelMatchCof();

		// 从库存水位表中查询所需的数据
		List<String> fields = demand2LevelMatchCof.getFields("invp_invlevel");
		// The selector always starts with id, followed by the match configuration's level fields;
		// for example, fields org and materiel give "id,org,materiel".
		StringBuilder selectorBuilder = new StringBuilder("id");
		for (String field : fields) {
			selectorBuilder.append(",").append(field);
		}
		DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanHelper.class.getName(), "invp_invlevel",
				selectorBuilder.toString(), filters.toArray(new QFilter[0]), "");

		// 源单据主键字段映射处理
		DataSet targetSet = demand2LevelMatchCof.getTargetInfoMap(dataSet, "invp_invlevel");

		// 从物料中获取可用的物料详情
		Map<String, String> fieldMap = demand2LevelMatchCof.getFieldMap("invp_demand_model", "invp_invlevel");
		String orgField = fieldMap.get("org");
		String materialField = fieldMap.get("materiel");
		// A copy is passed because the helper iterates and closes its DataSet, which leaves
		// targetSet available for the loop below.
		Map<Long, Set<Long>> orgMatIdSet = getOrgUsableMaterial(orgField, materialField, targetSet.copy());

		Map<String, Map<String, Object>> calRange = new HashMap<>(16);
		// A row is kept only if its material is among the usable masterids of its org. Rows that
		// produce the same match key overwrite earlier ones, so the last row wins.
		for (Row row : targetSet) {
			if (orgMatIdSet.get(row.getLong(orgField)).contains(row.get(materialField))) {// 如果物料可用
				calRange.put(InvPlanHelper.getMatchKey(row, demand2LevelMatchCof.getFields("invp_invlevel")),
						RowUtil.toMap(row));
			}
		}
		targetSet.close();
		ctx.setCalRange(calRange);
	}

	/**
	 * 获取各组织下的可用物料范围
	 * @param orgField 组织字段编码
	 * @param materialField 物料字段名称
	 * @param levelDataSet 水位表数据
	 * @return 各组织下的可用物料 {key:组织 value:{物料masterid}}
	 */
	private Map<Long, Set<Long>> getOrgUsableMaterial(String orgField, String materialField, DataSet levelDataSet) {
		// Every org found in the level data gets an entry, even one with no usable material, which
		// then maps to an empty set.
		Map<Long, Set<Long>> orgMatIdSet = new HashMap<>();
		QFilter statusFilter = new QFilter("status", "=", "C")
				.and("enable", "=", "1");

		// 查询出水位表中所有的物料与各组织的对应数据
		Map<Long, Set<Long>> org2MatIdSet = new HashMap<>();
		// Material ids are grouped per org, with duplicates collapsed; for example, rows (1,10),
		// (1,11), (2,10) give {1:{10,11}, 2:{10}}.
		for (Row row : levelDataSet) {
			Long orgId = row.getLong(orgField);
			if (!org2MatIdSet.containsKey(orgId)) {
				org2MatIdSet.put(orgId, new HashSet<>());
			}
			org2MatIdSet.get(orgId).add(row.getLong(materialField));
		}
		levelDataSet.close();

		// 过滤可用物料
		for (Map.Entry<Long, Set<Long>> orgMatEntry : org2MatIdSet.entrySet()) {
			Long orgId = orgMatEntry.getKey();
			// 根据组织过滤物料
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
			QFilter rangeFilter = new QFilter("id", "in", orgMatEntry.getValue());

			try (DataSet matDataSet = QueryServiceHelper.queryDataSet(InvPlanHelper.class.getName(),
					"bd_material", "masterid",
					new QFilter[] { statusFilter, baseDataFilter, rangeFilter }, "")) {
				// The entry is created before the rows are read, so an org whose materials all
				// fail the status or scope check still maps to an empty set.
				if (!orgMatIdSet.containsKey(orgId)) {
					orgMatIdSet.put(orgId, new HashSet<>());
				}
				for (Row row : matDataSet) {
					orgMatIdSet.get(orgId).add(row.getLong("masterid"));
				}
			}
		}

		return orgMatIdSet;
	}
	
	/**
	 * Builds the level update filter from the scheme. Unlike initCalRange, it uses the scheme's
	 * bosOrg list rather than the supply policy orgs.
	 */
	private List<QFilter> buildQFilter(InvPlanScheme scheme) {
		Long dimension = scheme.getDimension().getId();
		String mainPlanType = scheme.getMainPlanType();
		List<Long> planner = scheme.getPlanner();
		List<Long> planGroup = scheme.getPlanGroup();
		List<Long> bosOrg = scheme.getBosOrg();
		String invLevelFilterJson = scheme.getInvLevelFilterJson();
		return QFilterHelper.buildInvLevelQFilter(ctx.getPlanOrg(), dimension, planner, planGroup,
				bosOrg, mainPlanType, invLevelFilterJson);
	}

}
