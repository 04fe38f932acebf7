/*
 * Save validation for stock level information. It checks that the referenced matching-dimension
 * mapping covers exactly the stock level dimension's fields. validate first loads all referenced
 * mapping configurations and dimensions in bulk through cacheData, then checks each entity against
 * these cached objects. Each dimension field must be mapped exactly once; a field that is missing,
 * duplicated or not a dimension field produces an error on the entity.
 */
package kd.scmc.invp.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @描述: 日平均消耗价补充消息-匹配维度映射保存校验器
 */

public class InvpDailyAvgConsumptionMatchMappingSaveValidator extends AbstractValidator {

	private static Log logger = LogFactory.getLog(InvpDailyAvgConsumptionMatchMappingSaveValidator.class);

	/**
	 * 匹配维度映射主数据，Key:单据Id,Value:单据动态对象
	 */
	private Map<Object, DynamicObject> matchCfgDymMap = new HashMap<>(16);
	/**
	 * 库存水位维度，Key:单据Id,Value:单据动态对象
	 */
	private Map<Object, DynamicObject> dimensionDymMap = new HashMap<>(16);

	/**
	 * 调用此方法执行校验器的校验逻辑
	 * 
	 */
	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.dataEntities;
		// Must run before the loop, because checkBaseData and checkLevelToMatchCfgMapping read the
		// two maps it fills.
		cacheData();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			checkLevelToMatchCfgMapping(dataEntity);
		}

	}

	/**
	 * 加载并缓存匹配维度映射和库存水位维度数据
	 * 
	 */
	private void cacheData() {
		// Sets remove repeated references, so each configuration or dimension is loaded only once,
		// however many entities point to it.
		Set<Object> matchCfgPks = new HashSet<>(dataEntities.length);
		Set<Object> dimensionPks = new HashSet<>(dataEntities.length);

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObject matchCfg = entity.getDynamicObject("matchdimension");
			if (matchCfg != null) {
				matchCfgPks.add(matchCfg.getPkValue());
			}
			DynamicObject dimension = entity.getDynamicObject("dimension");
			if (dimension != null) {
				dimensionPks.add(dimension.getPkValue());
			}
		}

		// Replaces the field maps with results keyed by primary key; an id that cannot be loaded
		// is simply absent, which checkBaseData treats as a data error.
		matchCfgDymMap = BusinessDataServiceHelper.loadFromCache(matchCfgPks.toArray(),
				"invp_matchmapping_config");

		dimensionDymMap = BusinessDataServiceHelper.loadFromCache(dimensionPks.toArray(),
				"msplan_plan_dimension");

	}

	/**
	 * 校验库存水位信息和匹配配置映射
	 * 
	 * @param dataEntity 库存安全库存主界面数据
	 */
	private void checkLevelToMatchCfgMapping(ExtendedDataEntity dataEntity) {

		// The references on the entity are only used for their primary keys; the loaded objects
		// from the cache are used for the entries.
		DynamicObject entity = dataEntity.getDataEntity();

		DynamicObject dimension = entity.getDynamicObject("dimension");
		DynamicObject matchCfg = entity.getDynamicObject("matchdimension");

		// 基础信息校验
		if (!checkBaseData(dataEntity, dimension, matchCfg)) {
			return;
		}

		// Swaps in the cached objects, which checkBaseData has just confirmed are present.
		matchCfg = matchCfgDymMap.get(matchCfg.getPkValue());
		dimension = dimensionDymMap.get(dimension.getPkValue());

		// 获取库存水位维度字段
		Map<String, String> dimensionMap = getDimensions(dimension, dataEntity);

		// 匹配配置校验
		checkMatchCfg(dataEntity, matchCfg, dimensionMap);

	}

	/**
	 * Returns false after reporting any missing reference, so both messages can appear together.
	 * It throws a KDBizException, which stops the whole validation, when a referenced object was
	 * not found in the cache.
	 */
	private boolean checkBaseData(ExtendedDataEntity dataEntity, DynamicObject dimension, DynamicObject matchCfg) {
		boolean referenceMissing = false;

		if (dimension == null) {
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("请录入库存水位维度。", "InvpSafeStockSaveValidator_0", "scmc-invp-form", new Object[0]));
			referenceMissing = true;
		}

		if (matchCfg == null) {
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("请录入匹配维度映射。", "InvpSafeStockSaveValidator_1", "scmc-invp-form", new Object[0]));
			referenceMissing = true;
		}

		if (referenceMissing) {
			return false;
		}

		if (matchCfgDymMap.get(matchCfg.getPkValue()) == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据异常，没有查寻到对应的匹配维度映射。", "InvpSafeStockSaveValidator_3", "scmc-invp-form", new Object[0]));
		}

		if (dimensionDymMap.get(dimension.getPkValue()) == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据异常，没有查寻到对应的库存水位维度。", "InvpSafeStockSaveValidator_5", "scmc-invp-form", new Object[0]));
		}
		return true;
	}

	private void checkMatchCfg(ExtendedDataEntity dataEntity, DynamicObject matchCfg, Map<String, String> dimensionMap) {
		DynamicObject targetEntity = matchCfg.getDynamicObject("tgtentity");
		String fieldKey = "";
		String fieldKeyName = "";
		// When the target entity is invp_invlevel, this entity is the target side, so the target
		// field keys are compared; otherwise the source keys are.
		if ("invp_invlevel".equals(targetEntity.get("number"))) {
			fieldKey = "tgtmatchfieldkey";
			fieldKeyName = ResManager.loadKDString("目标实体字段", "InvpSafeStockSaveValidator_6", "scmc-invp-form", new Object[0]);
		} else {
			fieldKey = "srcmatchfieldkey";
			fieldKeyName = ResManager.loadKDString("来源实体字段", "InvpSafeStockSaveValidator_7", "scmc-invp-form", new Object[0]);
		}

		// 检查维度是否存在
		Set<String> dimensions = new HashSet<>(dimensionMap.keySet());
		// 判断配置映射是否重复
		Map<String, Integer> levelFields = new HashMap<>(16);

		DynamicObjectCollection matchEntry = matchCfg.getDynamicObjectCollection("matchentry");
		for (int i = 0; i < matchEntry.size(); i++) {
			DynamicObject entry = matchEntry.get(i);
			String matchEntryKey = entry.getString(fieldKey);
			// Duplicates are checked on the raw key, and each entry is stored with its 1-based
			// row. If rows 1 and 2 both hold "material", the error names row 2 and row 1.
			if (levelFields.putIfAbsent(matchEntryKey, i + 1) != null) {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
						"匹配映射配置：分录第%1$s行与第%2$s重复，请检查。", "InvpSafeStockSaveValidator_11", "scmc-invp-form", new Object[0]), i + 1,
						levelFields.get(matchEntryKey)));
			} else {
				// 实体Key名称处理
				if (matchEntryKey.contains("entryentity")) {
					// Keeps only the part after the first "." of an entry field, for example
					// "entryentity.material" becomes "material", so it matches the plain field
					// names used as dimension keys.
					matchEntryKey = matchEntryKey.substring(matchEntryKey.indexOf(".") + 1);
				}

				// Removing each key that matches means that a second entry which only becomes
				// equal after stripping, such as "material" after "entryentity.material", fails
				// here as not being a dimension field.
				if (!dimensions.remove(matchEntryKey)) {
					this.addErrorMessage(dataEntity,
							String.format(
									ResManager.loadKDString("匹配维度映射分录第%1$s行，“%2$s”必须为库存水位信息中的水位维度字段，请检查后重新录入。",
											"InvpSafeStockSaveValidator_8", "scmc-invp-form", new Object[0]),
									i + 1, fieldKeyName));
				}
			}
		}

		// Whatever is left was never mapped. For example, dimensions {material, warehouse} with
		// only "material" mapped report "warehouse" under its display name.
		for (String dimension : dimensions) {
			String dimensionName = dimensionMap.get(dimension);
			this.addErrorMessage(dataEntity,
					String.format(
							ResManager.loadKDString("库存水位信息的水位维度“%1$s”必须在匹配维度映射中配置，请检查后重新录入。",
									"InvpSafeStockSaveValidator_9", "scmc-invp-form", new Object[0]),
							dimensionName));
		}

	}

	/**
	 * 获取库存水位映射维度
	 * 
	 * @param dimension  库存水位维度对象
	 * @param dataEntity 库存水位信息对象
	 * @return key:维度字段，value:维度字段名称
	 */
	private Map<String, String> getDimensions(DynamicObject dimension, ExtendedDataEntity dataEntity) {
		// Builds the set of required keys from the number of each dimension row's association
		// object, with the dimension name as the value used in messages.
		DynamicObjectCollection dimensions = dimension.getDynamicObjectCollection("entryentity");
		// key:维度字段 ，value:维度字段名称
		Map<String, String> signToNameMap = new HashMap<>();
		for (int i = 0; i < dimensions.size(); i++) {
			DynamicObject row = dimensions.get(i);
			DynamicObject associationObject = row.getDynamicObject("associationobject");
			// A row without an association object is reported and adds no required key; the check
			// still runs for the rows that have one.
			if (associationObject == null) {
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString(
								"编码为“%1$s”的库存水位维度，分录第%2$s行关联对象不能为空，请检查后重新录入。", "InvpSafeStockSaveValidator_10",
								"scmc-invp-form", new Object[0]), dimension.getLocaleString("number"), i + 1));
			} else {
				String entityKey = associationObject.getString("number");
				// Material group standard dimensions are not required in the matching mapping, so
				// they are left out of the map.
				if (!"bd_materialgroupstandard".equals(entityKey)) {
					String dimensionName = row.getString("dimensionname");
					signToNameMap.put(entityKey, dimensionName);
				}
			}
		}

		return signToNameMap;

	}
}
