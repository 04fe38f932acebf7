/*
 * Validates safe-stock records on save. For each record, it first loads the stock-level
 * dimension's items once per dimension, collects the material and warehouse ids the records use
 * for each business organisation, and looks up which of those ids, and which material groups, the
 * organisation may use. doValidate then requires an organisation and a dimension, checks that each
 * listed dimension item is filled and permitted, and rejects filled fields that the dimension does
 * not list. validateCombinationUnique builds a combination key from the dimension item values plus
 * plan type, and reports keys repeated within the batch or already present in
 * invp_safestock_record. The instance maps are caches filled in validate before any check reads
 * them.
 */
package kd.scmc.invp.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.helper.BalKeyHelper;

public class InvpSafeStockRecSaveValidator extends AbstractValidator {

	/**key: orgId  value:hasPermMaterialId*/
	private Map<Object, List<Long>> orgToHasPermMaterialMap = new HashMap<>(64);
	/**key: orgId  value:hasPermMaterialGrpId*/
	private Map<Object, List<Long>> orgToHasPermMaterialGrpMap = new HashMap<>(64);
	/**key: orgId；value：hasPermWarehouseId*/
	private Map<Object, List<Long>> orgToHasPermWarehouseMap = new HashMap<>(64);
	/**key: entityNumber + orgId；value：基础资料过滤条件*/
	private Map<String, QFilter> baseFilterMap = new HashMap<>(8);

	/**
	 * 校验。
	 */
	@Override
	public void validate() {
		// Dimension pk mapped to its item list; each item is a map with "entityNumber" (associated
		// base-data number) and "fieldName" (display name).
		Map<Object, List<Map<String, String>>> dimensionMap = new HashMap<>(dataEntities.length);
		// Org pk mapped to the base-data ids its records use; these feed the permission lookups
		// below.
		Map<Object, List<Long>> orgToMaterialMap = new HashMap<>(64);
		Map<Object, List<Long>> orgToWarehouseMap = new HashMap<>(64);
		for (ExtendedDataEntity extDataEntity : this.dataEntities) {
			DynamicObject entity = extDataEntity.getDataEntity();

			entity.getString("plantype");

			DynamicObject org = entity.getDynamicObject("bos_org");
			// Records without organisation or dimension are left out of caching here; doValidate
			// reports them later.
			if (org == null) {
				continue;
			}
			DynamicObject dimension = entity.getDynamicObject("dimension");
			if (dimension == null) {
				continue;
			}
			// cacheDimension must run first, because the next three calls iterate the list it
			// stores without a null check.
			cacheDimension(entity, dimensionMap);
			cacheMaterialGroup(entity, dimensionMap);
			// Each call adds the record's material and warehouse ids, whichever the dimension
			// lists, to the map passed in.
			cacheBaseDataId(entity, org, dimension.getPkValue(), dimensionMap, orgToMaterialMap);
			cacheBaseDataId(entity, org, dimension.getPkValue(), dimensionMap, orgToWarehouseMap);
		}
		cacheHasPermBaseData("bd_material", orgToMaterialMap, orgToHasPermMaterialMap);
		cacheHasPermBaseData("bd_warehouse", orgToWarehouseMap, orgToHasPermWarehouseMap);

		// Runs after the permission caches are filled, since checkPermByDimension only reads them.
		this.doValidate(dimensionMap);
		this.validateCombinationUnique(dimensionMap);
	}

	/**
	 * 校验组合唯一
	 * @param dimensionInfoMap [领域包主键，维度项信息entry<维度项编码，维度项字段>]
	 */
	private void validateCombinationUnique(Map<Object, List<Map<String, String>>> dimensionInfoMap) {
		// Record pk mapped to its combination key; a record whose key repeats an earlier one in
		// the batch is reported and not stored.
		Map<Object, String> keyColMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity extDataEntity : this.dataEntities) {
			collectKeyCol(extDataEntity, keyColMap, dimensionInfoMap);
		}
		Set<String> keyColsFromDb = new HashSet<>(16);
		// 按组合值查询数据库中全部数据
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_safestock_record", "keycol", new QFilter("keycol", "in", keyColMap.values()).toArray(), null)) {
			if (dataSet.isEmpty()) {
				return;
			}
			for (Row row : dataSet) {
				String keyCol = row.getString("keycol");
				keyColsFromDb.add(keyCol);
			}
		}

		for (ExtendedDataEntity extDataEntity : this.dataEntities) {
			DynamicObject dataEntity = extDataEntity.getDataEntity();
			DynamicObject dimension = dataEntity.getDynamicObject("dimension");
			if (dimension == null) {
				continue;
			}

			Object pkValue = dataEntity.getPkValue();
			String entityKeyCol = dataEntity.getString("keycol");
			boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase(); // 是否来自数据库
			// A stored record whose saved keycol equals its recomputed key is matching its own
			// row. For example, a record saved with key K and edited without changing any
			// dimension value still yields K, so it is skipped.
			if (fromDatabase && entityKeyCol.equals(keyColMap.get(pkValue))) {
				continue;
			}
			// 与数据库里重复
			if (keyColsFromDb.contains(keyColMap.get(pkValue))) addDuplicateErrMessage(extDataEntity, dimensionInfoMap.get(dimension.getPkValue()));
		}

	}

	private void collectKeyCol(ExtendedDataEntity extDataEntity, Map<Object, String> keyColMap,
			Map<Object, List<Map<String, String>>> dimensionInfoMap) {
		DynamicObject dataEntity = extDataEntity.getDataEntity();
		DynamicObject dimension = dataEntity.getDynamicObject("dimension");
		if (dimension == null) {
			return;
		}
		DynamicObjectCollection entryEntity = dimension.getDynamicObjectCollection("entryentity");

		// Maps each dimension field number to the record's value in that field; plantype is added
		// so that equal dimension values under different plan types give different keys.
		Map<String, Object> dimensionMap = new HashMap<>(4);
		for (DynamicObject entry : entryEntity) {
			String entityNumber = entry.getString("associationobject.number");
			if (StringUtils.isBlank(entityNumber)) {
				continue;
			}
			Object recordDimensionValue = dataEntity.get(entityNumber);
			dimensionMap.put(entityNumber, recordDimensionValue);
		}
		dimensionMap.put("plantype", dataEntity.getString("plantype"));

		String keyCol = BalKeyHelper.calKeyStr(dimensionMap);
		// containsValue scans all stored keys; the first record with a key keeps it, and later
		// ones get the duplicate error.
		if (keyColMap.containsValue(keyCol)) {
			addDuplicateErrMessage(extDataEntity, dimensionInfoMap.get(dimension.getPkValue()));
			return;
		}
		keyColMap.put(dataEntity.getPkValue(), keyCol);
	}

	private void addDuplicateErrMessage(ExtendedDataEntity extDataEntity, List<Map<String, String>> dimensionEntries) {
		// With no cached dimension items, no message is added.
		if (dimensionEntries == null) {
			return;
		}
		Map<String, String> planTypeMap = new HashMap<>(2);
		planTypeMap.put("entityNumber", "plantype");
		planTypeMap.put("fieldName", ResManager.loadKDString("计划类型", "INVP-D-070180", "scmc-invp-form", new Object[0]));
		// 复制一份，避免修改缓存的维度项
		List<Map<String, String>> entries = new ArrayList<>(dimensionEntries);
		entries.add(planTypeMap);

		StringBuilder builder = new StringBuilder();
		for (Map<String, String> dimensionEntry : entries) {
			String fieldName = dimensionEntry.get("fieldName");
			// Each name is wrapped in marks and followed by "、". With items A and B this gives
			// “A“、“B“、“计划类型“、 before trimming.
			builder.append("“").append(fieldName).append("“").append("、");
		}

		// substring drops the trailing separator, so the message lists the names without a final
		// "、".
		this.addErrorMessage(extDataEntity, ResManager.loadKDString("{0}的组合值重复，请至少修改一项。",
				"INVP-E-251751", "scmc-invp-form", new Object[]{builder.substring(0, builder.length() - 1)}));
	}

	/**
	 * 真实校验过程。
	 *
	 * @param dimensionMap
	 */
	private void doValidate(Map<Object, List<Map<String, String>>> dimensionMap) {
		// A missing organisation adds one error and skips the dimension checks; a missing
		// dimension adds an error and moves to the next record.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			//业务组织
			DynamicObject bosOrg = entity.getDynamicObject("bos_org");
			if (bosOrg == null) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("请录入“业务组织”。\n", "InvpSafeStockRecSaveValidator_0", "scmc-invp-form", new Object[0]));
			} else {
				String orgNumber = bosOrg.getString("number");
				DynamicObject dimension = entity.getDynamicObject("dimension");
				if (dimension == null) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("请录入“库存水位维度”。\n", "InvpSafeStockRecSaveValidator_3", "scmc-invp-form", new Object[0]));
					continue;
				}
				// The list was cached in validate for every record that has both an organisation
				// and a dimension, so it is present here.
				List<Map<String, String>> dimensionEntry = dimensionMap.get(dimension.getPkValue());
				checkBaseDataPerm(dimensionEntry, orgNumber, dataEntity);
				checkDimensionMatching(dimensionEntry, dataEntity);
			}
		}
	}

	private void cacheBaseDataId(DynamicObject entity, DynamicObject org, Object dimensionPk, Map<Object, List<Map<String, String>>> dimensionMap, Map<Object, List<Long>> orgToBaseDataIdMap) {
		List<Map<String, String>> dimensionEntries = dimensionMap.get(dimensionPk);
		Object orgPk = org.getPkValue();
		String entityNumber;
		// Only bd_material and bd_warehouse items lead to id collection; other items are ignored.
		for (Map<String, String> dimensionDetail : dimensionEntries) {
			entityNumber = dimensionDetail.get("entityNumber");
			if ("bd_material".equals(entityNumber)) {
				//缓存物料
				collectBaseDataId(entity, orgPk, "bd_material", orgToBaseDataIdMap);
			} else if ("bd_warehouse".equals(entityNumber)) {
				//缓存仓库
				collectBaseDataId(entity, orgPk, "bd_warehouse", orgToBaseDataIdMap);
			}
		}
	}

	/**
	 * 获取基础资料Id
	 *
	 * @param entity
	 * @param orgPk
	 * @param entityNumber
	 */
	private void collectBaseDataId(DynamicObject entity, Object orgPk, String entityNumber, Map<Object, List<Long>> orgToBaseDataIdMap) {
		// An empty field contributes no id. The same id may be added several times when records
		// share a value.
		DynamicObject baseData = entity.getDynamicObject(entityNumber);
		if (baseData == null) {
			return;
		}
		List<Long> baseDataIds = orgToBaseDataIdMap.computeIfAbsent(orgPk, key -> new ArrayList<>());
		baseDataIds.add((Long) baseData.getPkValue());
	}

	/**
	 * 根据组织Id把当前事务性组织下有权限的基础资料缓存起来
	 *
	 * @param entityNumber
	 */
	private void cacheHasPermBaseData(String entityNumber, Map<Object, List<Long>> orgToBaseDataIdMap, Map<Object, List<Long>> orgToHasPermDataMap) {
		for (Map.Entry<Object, List<Long>> entry : orgToBaseDataIdMap.entrySet()) {
			Object orgPk = entry.getKey();
			List<Long> ids = entry.getValue();
			// Organisations without a key or without collected ids get no permission list, and so
			// no permission check.
			if (orgPk == null || ids == null || ids.isEmpty()) {
				continue;
			}
			//获取有权限数据
			if (orgToHasPermDataMap.get(orgPk) != null) {
				return;
			}
			// The cache key pairs the entity number with the org pk, so the same organisation gets
			// separate filters for material and warehouse.
			String baseDataFilterCacheKey = entityNumber + orgPk;
			QFilter filter = new QFilter("id", "in", ids);
			QFilter baseFilter = baseFilterMap.get(baseDataFilterCacheKey);
			if (baseFilter == null) {
				// When not yet cached, the organisation's base-data filter is fetched, ANDed onto
				// the id filter and stored for reuse.
				baseFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, (Long) orgPk);
				if (baseFilter != null) {
					filter = filter.and(baseFilter);
					baseFilterMap.put(baseDataFilterCacheKey, baseFilter);
				}
			}
			// Only ids that pass the filter come back. These become the organisation's permitted
			// list, and any other used id is later reported by checkPermByDimension.
			Map<Object, DynamicObject> hasPermBaseData = getBaseData(filter, entityNumber, "id");
			List<Long> hasPermDataIds = new ArrayList<>(hasPermBaseData.size());
			for (DynamicObject value : hasPermBaseData.values()) {
				hasPermDataIds.add((Long) value.getPkValue());
			}
			orgToHasPermDataMap.put(orgPk, hasPermDataIds);
		}
	}

	/**
	 * 缓存物料分组：
	 * 根据当前事务性组织缓存有权限的物料分组
	 *
	 * @param entity
	 */
	private void cacheMaterialGroup(DynamicObject entity, Map<Object, List<Map<String, String>>> dimensionMap) {
		Object org = entity.get("bos_org");
		DynamicObject dimension = entity.getDynamicObject("dimension");
		if (org == null || dimension == null) {
			return;
		}
		Object orgPk = ((DynamicObject) org).getPkValue();
		// The list is present because cacheDimension ran just before for this record.
		List<Map<String, String>> dimensionEntries = dimensionMap.get(dimension.getPkValue());
		for (Map<String, String> dimensionDetail : dimensionEntries) {
			String entityNumber = dimensionDetail.get("entityNumber");
			if (!"bd_materialgroup".equals(entityNumber)) {
				continue;
			}
			String baseDataFilterCacheKey = entityNumber + orgPk;
			//获取有权限的数据
			if (orgToHasPermMaterialGrpMap.get(orgPk) != null) {
				// An organisation whose permitted groups are already loaded is not queried again.
				continue;
			}
			QFilter groupFilter = baseFilterMap.get(baseDataFilterCacheKey);
			if (groupFilter == null) {
				groupFilter = getGroupFilter(orgPk);
				if (groupFilter != null) {
					baseFilterMap.put(baseDataFilterCacheKey, groupFilter);
				}
				if (groupFilter == null) {
					// With no group filter, no list is stored, so material groups are not
					// permission-checked for this organisation.
					return;
				}
			}
			// Loads every group matching the organisation filter, not only the groups the records
			// use.
			Map<Object, DynamicObject> hasPermBaseData = getBaseData(groupFilter, entityNumber, "id");
			List<Long> hasPermDataIds = new ArrayList<>(hasPermBaseData.size());
			for (DynamicObject value : hasPermBaseData.values()) {
				hasPermDataIds.add((Long) value.getPkValue());
			}
			orgToHasPermMaterialGrpMap.put(orgPk, hasPermDataIds);
		}

	}

	private QFilter getGroupFilter(Object orgPk) {
		if (orgPk == null) {
			return null;
		}
		// Calls the bd master-data service for the material groups usable by this single
		// organisation; the result is used directly as a QFilter.
		return (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
				new Object[]{"bd_material", Collections.singletonList((Long) orgPk), null, Boolean.FALSE});

	}

	private Map<Object, DynamicObject> getBaseData(QFilter filter, String entityNumber, String selectFields) {
		// Result is keyed by primary key and holds only the selected fields; callers read just the
		// pk values.
		return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields, filter.toArray());
	}

	/**
	 * 缓存维度项。
	 *
	 * @param entity
	 * @param dimensionMap
	 */
	private void cacheDimension(DynamicObject entity, Map<Object, List<Map<String, String>>> dimensionMap) {
		DynamicObject dimension = entity.getDynamicObject("dimension");
		if (dimension == null) {
			return;
		}
		Object pkValue = dimension.getPkValue();
		// Each dimension is fetched once per validation run, however many records share it.
		if (dimensionMap.get(pkValue) != null) {
			return;
		}

		DynamicObject fullDimension = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "msplan_plan_dimension", "entryentity.dimensionname,entryentity.associationobject");
		DynamicObjectCollection entries = fullDimension.getDynamicObjectCollection("entryentity");
		List<Map<String, String>> dimensionEntry = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String, String> dimensionDetail = new HashMap<>(entries.size());
			// entityNumber comes from the associated object's number and fieldName from the item's
			// dimension name; the other methods match on these keys.
			dimensionDetail.put("entityNumber", entry.getDynamicObject("associationobject").getString("number"));
			dimensionDetail.put("fieldName", entry.getString("dimensionname"));
			dimensionEntry.add(dimensionDetail);
		}
		dimensionMap.put(pkValue, dimensionEntry);
	}

	/**
	 * 校验基础资料权限
	 *
	 * @param dimensionEntry
	 */
	private void checkBaseDataPerm(List<Map<String, String>> dimensionEntry, String orgNumber, ExtendedDataEntity dataEntity) {
		for (Map<String, String> dimensionDetail : dimensionEntry) {
			String entityNumber = dimensionDetail.get("entityNumber");
			String fieldName = dimensionDetail.get("fieldName");
			// Items for base data other than material, material group or warehouse get no
			// permission check.
			switch (entityNumber) {
				case "bd_material":
					checkPermByDimension(dataEntity, orgToHasPermMaterialMap, orgNumber, entityNumber, fieldName);
					break;
				case "bd_materialgroup":
					checkPermByDimension(dataEntity, orgToHasPermMaterialGrpMap, orgNumber, entityNumber, fieldName);
					break;
				case "bd_warehouse":
					checkPermByDimension(dataEntity, orgToHasPermWarehouseMap, orgNumber, entityNumber, fieldName);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 校验维度项与维度是否匹配。
	 *
	 * @param dimensionEntry
	 * @param dataEntity
	 */
	private void checkDimensionMatching(List<Map<String, String>> dimensionEntry, ExtendedDataEntity dataEntity) {
		DynamicObject entity = dataEntity.getDataEntity();
		// Only these three fields are compared with the dimension's items.
		List<String> fields = Arrays.asList("bd_material", "bd_warehouse", "bd_materialgroup");
		for (String field : fields) {
			Object fieldValue = entity.get(field);
			if (fieldValue == null) {
				continue;
			}
			boolean isDimensionItem = false;
			for (Map<String, String> dimensionDetail : dimensionEntry) {
				String entityNumber = dimensionDetail.get("entityNumber");
				if (field.equals(entityNumber)) {
					isDimensionItem = true;
					break;
				}
			}
			// A filled field the dimension does not list is an error. For example, a record with a
			// warehouse whose dimension lists only material gets an error naming the warehouse
			// entity's display name.
			if (!isDimensionItem) {
				String fieldLocaleName = ((DynamicObject) fieldValue).getDataEntityType().getDisplayName().getLocaleValue();
				this.addErrorMessage(dataEntity, ResManager.loadKDString("引入失败，库存水位维度与维度项“{0}”不匹配。\n", "InvpSafeStockRecSaveValidator_4", "scmc-invp-form", new Object[]{fieldLocaleName}));
			}
		}
	}

	/**
	 * 校验维度所需基础资料
	 *
	 * @param dataEntity
	 * @param hasPermMap
	 * @param orgNumber
	 * @param entityNumber
	 * @param fieldName
	 */
	private void checkPermByDimension(ExtendedDataEntity dataEntity, Map<Object, List<Long>> hasPermMap, String orgNumber, String entityNumber, String fieldName) {
		DynamicObject entity = dataEntity.getDataEntity();
		DynamicObject fieldValue = entity.getDynamicObject(entityNumber);
		LocaleString fieldNameLocale = new LocaleString(fieldName);
		DynamicObject org = entity.getDynamicObject("bos_org");
		// A dimension item left empty gets a "please enter" error naming the item.
		if (fieldValue == null) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("请录入“{0}”。\n", "InvpSafeStockRecSaveValidator_1", "scmc-invp-form", new Object[]{fieldNameLocale}));
		} else {
			//校验权限
			List<Long> hasPermDataIds = hasPermMap.get(org.getPkValue());
			// A non-null permitted list without this value's id gives an error showing the org
			// number, the value's number and the item name; a null list means no check.
			if (hasPermDataIds != null && !hasPermDataIds.contains((Long) fieldValue.getPkValue())) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("业务组织 “{0}” 没有权限使用编码为 “{1}” 的 “{2}” 基础资料。\n", "InvpSafeStockRecSaveValidator_2", "scmc-invp-form", orgNumber, fieldValue.getString("number"), fieldNameLocale));
			}
		}
	}
}
