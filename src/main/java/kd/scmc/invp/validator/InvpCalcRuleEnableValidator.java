/*
 * Checks calculation rule configurations before they are enabled. Each entity is keyed by its
 * creation organisation, stock level dimension and plan type. One batched query then loads the
 * enabled invp_calrulecfg records that match any of these keys. An entity fails if another entity
 * in the same batch has its key, or if an enabled record with that key already exists.
 */
package kd.scmc.invp.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @描述: 计算规则配置-启用校验器
 */
public class InvpCalcRuleEnableValidator extends AbstractValidator {

	/**
	 * Makes sure the three fields that form the key are loaded on the entities that validate
	 * reads.
	 */
	@Override
	public Set<String> preparePropertys() {

		Set<String> fields = super.preparePropertys();

		fields.add("createorg");// 创建组织
		fields.add("dimension");// 水位维度
		fields.add("plantype");// 计划类型	

		return fields;
	}

	/**
	 * Entities without a dimension are reported and then left out of both the key map and the
	 * query.
	 */
	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.dataEntities;
		QFilter qFilter = null;
		// Groups the entities by key, so that duplicates inside the batch can be found without
		// querying.
		Map<String, List<ExtendedDataEntity>> dataEntityMap = new HashMap<>(dataEntities.length);

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject data = dataEntity.getDataEntity();
			
			Long createOrg = data.getDynamicObject("createorg").getLong("id");
			DynamicObject dimensionObj = data.getDynamicObject("dimension");
			if(dimensionObj == null) {
				this.addErrorMessage(dataEntity,ResManager.loadKDString("请先选择“水位维度”。","InvCalcRuleCfgEditPlugin_4","scmc-invp-form",new Object[0]));
				continue;
			}
			
			Long dimension = dimensionObj.getLong("id");
			String planType = data.getString("plantype");

			// 方便逻辑验证
			String key = this.buildStringKey(createOrg, dimension, planType);
			// The key has the same format as the keys built from the query rows, for example
			// "100_5_A", so the two sets can be compared directly.
			dataEntityMap.computeIfAbsent(key, k -> new ArrayList<>()).add(dataEntity);

			// 构建查询条件
			QFilter filter = new QFilter("createorg", "=", createOrg) // 创建组织
					.and("dimension", "=", dimension) // 水位维度
					.and("plantype", "=", planType); // 计划类型

			// Builds one OR filter over every key, so that a single query covers the whole batch.
			if (qFilter == null) {
				qFilter = filter;
			} else {
				qFilter = qFilter.or(filter);
			}
		}

		// If every entity lacked a dimension, no filter exists and the query is skipped.
		if (qFilter != null) {

			Set<String> existData = new HashSet<>(16);

			// Only records whose enable value is "1" count as existing conflicts.
			qFilter = qFilter.and("enable", "=", "1");
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_calrulecfg",
					"id,createorg,plantype,dimension", qFilter.toArray(), "id")) {

				while (ds.hasNext()) {
					Row row = ds.next();
					Long orgId = row.getLong("createorg");
					Long dimensionId = row.getLong("dimension");
					String planType = row.getString("plantype");
					
					String key = this.buildStringKey(orgId, dimensionId, planType);
					existData.add(key);
				}
			}

			for (Entry<String, List<ExtendedDataEntity>> entry : dataEntityMap.entrySet()) {

				String key = entry.getKey();
				List<ExtendedDataEntity> values = entry.getValue();

				// When two or more entities in the batch share a key, every one of them gets the
				// error and the database check is skipped for that key.
				if (values.size() > 1) {
					for (ExtendedDataEntity value : values) {
						this.addErrorMessage(value,
								ResManager.loadKDString(
										"不能同时启用多个方案（“创建组织”、“计划类型”、“水位维度”都相同）。",
										"INVP-N-740282", "scmc-invp-form", new Object[0]));
					}
				} else {
					// A key held by only one entity fails if an enabled record with the same key
					// was found.
					if (existData.contains(key)) {
						this.addErrorMessage(values.get(0), ResManager.loadKDString(
								"方案已存在（“创建组织”、“计划类型”、“水位维度”都相同，且使用状态为“可用”），无法启用。", "INVP-E-750532",
								"scmc-invp-form", new Object[0]));
					}
				}

			}

		}

	}

	/**
	 * Concatenates the three values with "_"; null values appear as the text "null".
	 */
	private String buildStringKey(Long orgId, Long dimensionId, String planType) {
		StringBuilder sb = new StringBuilder();
		sb.append(orgId).append("_").append(dimensionId).append("_").append(planType);
		
		return sb.toString();
	}

}
