/*
 * Computes a daily average consumption figure for each inventory-level dimension of a scheme and
 * stores each result as an invp_dac_record row. calc reads the scheme's models through
 * ModelFilterHelper and splits the lookback into DateRangeFilter periods. For every dimension it
 * then runs one union query per period over all source bills and sums the base quantity. When
 * exception rows are configured, a first pass records each dimension's consumption in a
 * DacSummaryInfo, whose average feeds the DacExceptionFilter objects that drop outlier rows in the
 * second pass. Results are saved either appended or overwritten by keycol and scheme, and the
 * scheme can then trigger a level update for the same level ids.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.invp.business.bean.DacExceptionFilter;
import kd.scmc.invp.business.bean.DacSummaryInfo;
import kd.scmc.invp.business.bean.DateRangeFilter;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

/**
 * 日均消耗量取数助手
 */
public class DacModelHelper {

	private static final Log log = LogFactory.getLog(DacModelHelper.class);

	/**
	 * 日均消耗量计算
	 * @param schemeId 日均消耗量方案ID
	 * @param invLevelIdList 库存水位ID列表
	 */
	public static void calc(Object schemeId, List<Object> invLevelIdList) {
		// Every later setting comes from this cached scheme object: match dimension, consumption
		// model, period rows, exception rows, adjust factor and update options.
		DynamicObject dacSchemeDym = BusinessDataServiceHelper.loadSingleFromCache(schemeId,"invp_dailyavgcomsumption");
		// 需求、消耗单据匹配维度
		DynamicObject matchDimensionDym = ModelFilterHelper.loadFullDym(dacSchemeDym.getDynamicObject("matchdimension"));
		// 算法模型
		DynamicObject modelDym = ModelFilterHelper.loadFullDym(dacSchemeDym.getDynamicObject("consumptionmodel"));
		// 单据过滤条件
		Map<String, QFilter> srcFilterMap = ModelFilterHelper.buildSrcDataFilter(modelDym);
		// 字段信息
		Map<String, String> selectFieldMap = ModelFilterHelper.buildSelectFields(modelDym);
		// Mapping信息
		MultiKeyMap<String, BidiMap<String, String>> fieldMap = ModelFilterHelper.buildFieldMap(modelDym);
		// Maps dimension keys to invp_dac_record field names, which buildRecord uses to copy each
		// dimension value into the result.
		BidiMap<String,String> resultFieldMap = ModelFilterHelper.buildDimensionFieldMap();
		// 根据取数期间配置，拆分出日期区间过滤条件
		List<DateRangeFilter> dateRangeFilterList = buildDateRangeFilter(dacSchemeDym);
		// 计算结果
		List<DynamicObject> recordList = new ArrayList<>(4);
		// 维度列表
		List<Map<String,Object>> dimensionList = ModelFilterHelper.getDimensionMap(dacSchemeDym, invLevelIdList);
		// 过滤异常数据
		DynamicObjectCollection exceptionEntry = dacSchemeDym.getDynamicObjectCollection("exceptionentry");
		// The first pass runs only when exception rows exist. For each dimension it feeds every
		// row's base quantity, across all periods, into one DacSummaryInfo stored under the
		// dimension's key string, so the second pass can look up that dimension's average.
		Map<String, DacSummaryInfo> summaryInfoMap = new HashMap<>(dimensionList.size());
		if (CollectionUtils.isNotEmpty(exceptionEntry)) {
			for (Map<String,Object> dimensionMap : dimensionList) {
				// One map serves all periods of this dimension; each period overwrites the entry
				// for every entity key before its query runs.
				Map<String, QFilter> qFilterMap = new HashMap<>();
				Set<Map.Entry<String, QFilter>> entrySet = srcFilterMap.entrySet();
				String keycol = BalKeyHelper.calKeyStr(dimensionMap);
				DacSummaryInfo dacSummaryInfo = new DacSummaryInfo();
				// 遍历日期区间，累加消耗
				for (DateRangeFilter dateRangeFilter : dateRangeFilterList) {
					// 遍历单据，取消耗总数
					for (Map.Entry<String, QFilter> srcFilterEntry : entrySet) {
						String entityKey = srcFilterEntry.getKey();
						QFilter srcFilter = srcFilterEntry.getValue();
						// 匹配维度过滤条件
						QFilter dimensionQFilter = ModelFilterHelper.buildModelDimensionQFilter(matchDimensionDym, dimensionMap,fieldMap.get("invp_dac_model",entityKey));
						String dateField = fieldMap.get("invp_dac_model",entityKey).get("billdate");
						// 作用发生日期
						QFilter mergeFilter = ModelFilterHelper.mergeFilter(srcFilter, dimensionQFilter,dateRangeFilter.getQFilter(dateField));
						qFilterMap.put(entityKey,mergeFilter);
					}
					// 执行一次联合查询
					try (DataSet dataSet = ModelFilterHelper.loadUnionDataSet(srcFilterMap.keySet(), selectFieldMap, qFilterMap)) {
						while (dataSet.hasNext()) {
							Row row = dataSet.next();
							BigDecimal baseQty = row.getBigDecimal("baseqty");
							dacSummaryInfo.add(baseQty);
						}
					}
				}
				summaryInfoMap.put(keycol,dacSummaryInfo);
			}
		}

		// 基于每条水位进行1日标准消耗计算
		for (Map<String,Object> dimensionMap : dimensionList) {
			Map<String, QFilter> qFilterMap = new HashMap<>();
			Set<Map.Entry<String, QFilter>> entrySet = srcFilterMap.entrySet();
			BigDecimal dacQty = new BigDecimal(0);
			String keycol = BalKeyHelper.calKeyStr(dimensionMap);
			// Without a first pass the map is empty, so the average used for the exception bounds
			// falls back to zero.
			DacSummaryInfo summaryInfo = summaryInfoMap.get(keycol);
			BigDecimal avgQty;
			if (null != summaryInfo) {
				// 当前水位的日总消耗的平均数
				avgQty = summaryInfo.avg();
			} else {
				avgQty = BigDecimal.ZERO;
			}

			// The filters are rebuilt for each dimension because their bounds depend on that
			// dimension's own average; with no exception rows the list is empty and every row is
			// counted.
			List<DacExceptionFilter> filterList = buildDacExceptionFilterList(dacSchemeDym, avgQty);
			// 遍历日期区间，累加消耗
			for (DateRangeFilter dateRangeFilter : dateRangeFilterList) {
				// 遍历单据，取消耗总数
				for (Map.Entry<String, QFilter> srcFilterEntry : entrySet) {
					String entityKey = srcFilterEntry.getKey();
					QFilter srcFilter = srcFilterEntry.getValue();
					// 匹配维度过滤条件
					QFilter dimensionQFilter = ModelFilterHelper.buildModelDimensionQFilter(matchDimensionDym, dimensionMap,fieldMap.get("invp_dac_model",entityKey));
					String dateField = fieldMap.get("invp_dac_model",entityKey).get("billdate");
					// 作用发生日期
					QFilter mergeFilter = ModelFilterHelper.mergeFilter(srcFilter, dimensionQFilter,dateRangeFilter.getQFilter(dateField));
					qFilterMap.put(entityKey,mergeFilter);
				}
				// The sum restarts at zero for each period, so each period contributes its own
				// daily figure.
				BigDecimal summaryQty = new BigDecimal(0);
				// 执行一次联合查询
				try (DataSet dataSet = ModelFilterHelper.loadUnionDataSet(srcFilterMap.keySet(), selectFieldMap, qFilterMap)) {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						boolean isAdd = true;
						BigDecimal baseQty = row.getBigDecimal("baseqty");
						// 异常值过滤
						for (DacExceptionFilter dacExceptionFilter : filterList) {
							if (dacExceptionFilter.isFilterData(row, baseQty)) {
								isAdd = false;
								break;
							}
						}

						if (isAdd) {
							summaryQty = summaryQty.add(baseQty);
						}
					}
				}
				// 子段乘以因子
				summaryQty = summaryQty.multiply(dateRangeFilter.getFactor());
				// 直接除数保留四位精度，然后再作分配
				BigDecimal dailAvg = summaryQty.divide(dateRangeFilter.getPeriodDays(),4, BigDecimal.ROUND_HALF_UP);
				dacQty = dacQty.add(dailAvg);
			}

			// The factor is applied only when it differs from 1 by compareTo, so 1.00 is skipped
			// as well. Example: 10.0000 × 1.2 = 12.0000.
			BigDecimal adjustfactor = dacSchemeDym.getBigDecimal("adjustfactor");
			if (BigDecimal.ONE.compareTo(adjustfactor) != 0) {
				dacQty = dacQty.multiply(adjustfactor).setScale(4,BigDecimal.ROUND_HALF_UP);
			}

			// 日均消耗量保留2位精度
			dacQty = dacQty.setScale(2,BigDecimal.ROUND_HALF_UP);
			InvPlanHelper.maxValueCheck(dacQty);

			DynamicObject record = buildRecord(resultFieldMap, dimensionMap, dacSchemeDym, dacQty);
			recordList.add(record);
		}
		// 批量存储日均消耗量数据
		String updateType = dacSchemeDym.getString("updatetype");
		// Update type "A" appends every record; any other value overwrites existing records with
		// the same keycol and scheme.
		saveDacRecord(recordList,"A".equals(updateType));
		// 是否更新库存水位
		if (dacSchemeDym.getBoolean("updatelevel") && null != dacSchemeDym.getDynamicObject("calcrule")) {
			// 取数完成以后，更新水位信息
			DynamicObject updateLevelScheme = BusinessDataServiceHelper.loadSingleFromCache(dacSchemeDym.getDynamicObject("calcrule").getPkValue(),"invp_calrulecfg");
			List<QFilter> filterList = new ArrayList<>();
			filterList.add(new QFilter("id","in",invLevelIdList));
			InvpLevelUpdateSchemeHelper.levelUpdateCalc(updateLevelScheme,filterList);
		}
	}

	/**
	 * 更新日志的状态 ,该方法暂停使用
	 * @param masterId masterId
	 * @param subTaskNo subTaskNo
	 * @param status 状态
	 * @param execTime 执行时间
	 * @param e 异常信息
	 */
	@Deprecated
	public static void updateLogStatus(Object masterId,Object subTaskNo,String status,Date execTime, Exception e){
		// Elapsed milliseconds are measured from execTime to now; the log row is located by the
		// pair of subtask number and master task number.
		long cost = System.currentTimeMillis() - execTime.getTime();

		// 使用子任务号和母任务号定位到唯一日志记录
		QFilter filter = new QFilter("subtaskno","=",subTaskNo.toString());
		filter.and("mastertaskno","=",masterId.toString());

		DynamicObject task = BusinessDataServiceHelper.loadSingle("invp_dac_callog",filter.toArray());
		task.set("status",status);
		task.set("subtaskstart",execTime);
		task.set("msgusertime",cost);
		if (null != e) {
			String errMsg = parseMsg(e);
			// 截取固定长度
			task.set("errormsg", errMsg.length() > 1500 ? errMsg.substring(0, 1500) : errMsg);
			task.set("errormsg_tag",errMsg);
		}
		SaveServiceHelper.save(new DynamicObject[]{task});
	}

	/**
	 * Puts the message first, then each stack frame on its own line prefixed with "at"; a null
	 * message is appended as the text "null" by StringBuilder.
	 */
	private static String parseMsg(Exception e) {
		StringBuilder msgStr = new StringBuilder();
		msgStr.append(e.getMessage());

		StackTraceElement[] stackTrace = e.getStackTrace();
		for (StackTraceElement stackTraceElement : stackTrace) {
			msgStr.append("\r\n at ").append(stackTraceElement);
		}
		return msgStr.toString();
	}

	/**
	 * 将日均消耗量写入库存水位的指定字段，并重新计算再订货点
	 * @param dacSchemeDym 参数
	 * @param updateLevelMap 需要更新的库存水位及其日均消耗量
	 */
	private static void updateInvLevelInfo(DynamicObject dacSchemeDym,Map<Object,BigDecimal> updateLevelMap) {

		// A blank target field key ends the method before anything is loaded or saved.
		String planType = dacSchemeDym.getString("mainplantype");

		String invleveFieldKey = dacSchemeDym.getString("invlevelfieldkey");
		if (StringUtils.isBlank(invleveFieldKey)) {
			log.info("没有配置库存水位信息字段，无需更新");
			return;
		}

		Set<String> selectFields = buildSelectedFields(invleveFieldKey);
		// Only the fields from buildSelectedFields are loaded for the levels whose ids are keys of
		// updateLevelMap.
		DynamicObject[] invLevels = BusinessDataServiceHelper.load("invp_invlevel",String.join(",",selectFields),new QFilter("id","in",updateLevelMap.keySet()).toArray());
				// The configured field receives the new figure, but reCalFieldsValue reads
				// dailyconsume, so the reorder point uses the new value only when the configured
				// key is dailyconsume.
				for (DynamicObject invLevel : invLevels) {
					Object pkValue = invLevel.getPkValue();
					BigDecimal dacQty = updateLevelMap.get(pkValue);
					invLevel.set(invleveFieldKey, dacQty);
					// 需要再重新计算再订货点
					reCalFieldsValue(invLevel, planType);
				}
		SaveServiceHelper.update(invLevels, OperateOption.create());
	}

	/**
	 * A set is used, so a configured field that matches one of the fixed names is selected only
	 * once.
	 */
	private static Set<String> buildSelectedFields(String invLevelField) {
		Set<String> selectFields = new HashSet<>(6);
		selectFields.add("reorder");
		selectFields.add("safeinv");
		selectFields.add("leadtime");
		selectFields.add("dailyconsume");
		selectFields.add(invLevelField);
		selectFields.add("id");
		return selectFields;
	}

	/**
	 * Reorder is recomputed only for plan type "A" with positive daily consumption, as safeinv +
	 * leadtime × dailyconsume at 2 decimals. Example: 50 + 3 × 12.5 = 87.50.
	 */
	private static void reCalFieldsValue(DynamicObject invLevel, String planType) {
		BigDecimal dacQty = invLevel.getBigDecimal("dailyconsume");
		// 在更新日均消耗数量后重新计算再订货点
		if ("A".equals(planType) && dacQty.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal safeInv = invLevel.getBigDecimal("safeinv");
			BigDecimal leadTime = invLevel.getBigDecimal("leadtime");
			BigDecimal reOrder = safeInv.add(leadTime.multiply(dacQty)).setScale(2,RoundingMode.HALF_UP);
			InvPlanHelper.maxValueCheck(reOrder);
			invLevel.set("reorder",reOrder);
		}
	}

	private static DynamicObject buildRecord(BidiMap<String,String> resultFieldMap,
											 Map<String,Object> dimensionMap,
											 DynamicObject schemaDym,
											 BigDecimal dailAvgCnt) {
		// The record is created enabled, stamped with the current user and time, and tied to the
		// scheme's plan type and dimension.
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("invp_dac_record");
		record.set("schema",schemaDym);
		record.set("createtime",new Date());
		record.set("consumeperday",dailAvgCnt);
		record.set("enable","1");
		record.set("creator", RequestContext.get().getCurrUserId());
		// 保存当前的计划类型
		record.set("plantype",schemaDym.getString("mainplantype"));
		record.set("dimension",schemaDym.getDynamicObject("dimension"));
		// 对其他字段处理
		for (Map.Entry<String,Object> dimensionEntry : dimensionMap.entrySet()) {
			String dimensionField = dimensionEntry.getKey();
			// invlevelid has no record field of its own and is skipped here, but it is still part
			// of the map passed to calKeyStr below, so it affects keycol.
			if ("invlevelid".equals(dimensionField)) {
				continue;
			}
			String recordField = resultFieldMap.get(dimensionField);
			// 填值
			Object val = dimensionEntry.getValue();
			record.set(recordField,val);
		}
		String keycol = BalKeyHelper.calKeyStr(dimensionMap);
		record.set("keycol",keycol);
		return record;
	}

	/**
	 * @param dacSchemeDym 取数方案对象
	 * @param avgBaseQty 当前水位日总消耗的平均数
	 * @return 异常过滤条件
	 */
	private static List<DacExceptionFilter> buildDacExceptionFilterList(DynamicObject dacSchemeDym, BigDecimal avgBaseQty) {
		// 异常过滤条件
		DynamicObjectCollection cfgRows = dacSchemeDym.getDynamicObjectCollection("exceptionentry");
		// One filter is built per exception row, and all of them share the same dimension average.
		List<DacExceptionFilter> filterList = new ArrayList<>(cfgRows.size());
		for (DynamicObject cfgRow : cfgRows) {
			String filter = cfgRow.getString("preruleformula_tag");
			BigDecimal overpercent = cfgRow.getBigDecimal("overpercent");
			BigDecimal underpercent = cfgRow.getBigDecimal("underpercent");
			DacExceptionFilter dacExceptionFilter = new DacExceptionFilter("invp_dac_model", filter, avgBaseQty, overpercent, underpercent);
			filterList.add(dacExceptionFilter);
		}
		return filterList;
	}

	/**
	 * 将日均消耗量写入表列表中
	 * @param records 消耗日志记录
	 * @param isAppend 是否追加
	 */
	private static void saveDacRecord(List<DynamicObject> records,boolean isAppend) {
		// The append path saves every record as new, without looking for existing rows.
		if (isAppend) {
			log.info("追加写入日志记录，总计 {} 条", records.size());
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
			return;
		}

		// 指定来源相同的覆盖
		List<DynamicObject> updateRecordList = new ArrayList<>(records.size());
		// Records that already have a stored row with the same keycol and scheme take that row's
		// id and are removed from the caller's list. This leaves only the truly new records for
		// the final save.
		Iterator<DynamicObject> iterator = records.iterator();
		Set<Long> oldIds = new HashSet<>(records.size());
		while (iterator.hasNext()) {
			DynamicObject record = iterator.next();
			Long pkId = findHistory(record);
			if (null!=pkId) {
				record.set("id",pkId);
				updateRecordList.add(record);
				oldIds.add(pkId);
				// 已经处理的直接根除
				iterator.remove();
			}
		}

		if (CollectionUtils.isNotEmpty(updateRecordList)) {
			log.info("覆盖写入日志记录，总计 {} 条", updateRecordList.size());
			// 先删除记录，然后保存
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					DeleteServiceHelper.delete("invp_dac_record",new QFilter("id","in",oldIds).toArray());
					SaveServiceHelper.save(updateRecordList.toArray(new DynamicObject[0]));
				} catch (Exception exception) {
					log.error("更新现有日均消耗量失败，安全库存id：{}", oldIds);
					log.error(exception);
					txHandle.markRollback();
				}
			}

		}

		// These are the records without history that remain after the overwrite loop.
		if (CollectionUtils.isNotEmpty(records)) {
			log.info("新增写入日志记录，总计 {} 条", records.size());
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		}

	}

	/**
	 * 查找是否有历史数据
	 * @param record 承载方案的计算的对象
	 * @return 历史记录标识，null则代表没有历史数据
	 */
	private static Long findHistory(DynamicObject record) {
		// One query is made per record, using the keycol and scheme filter from
		// buildRecordQFilter.
		QFilter filter = buildRecordQFilter(record);
		DynamicObject history = QueryServiceHelper.queryOne("invp_dac_record",
				"id", filter.toArray());

		if (null != history) {
			return history.getLong("id");
		}

		return null;
	}
	/**
	 * 构建单条消耗记录的唯一过滤条件
	 * @param record 构建的动态对象
	 * @return 过滤条件
	 */
	private static QFilter buildRecordQFilter(DynamicObject record) {
		// The pair of keycol and scheme id identifies a record, so the same dimension under a
		// different scheme counts as separate history.
		String keycol = record.getString("keycol");
		Long schemaId = record.getDynamicObject("schema").getLong("id");
		// 唯一key
		QFilter qFilter = new QFilter("keycol", "=", keycol);
		qFilter.and("schema","=",schemaId);
		return qFilter;
	}

	/**
	 * 构建日期区间过滤
	 * @param cfgDym 参数
	 * @return 日期区间
	 */
	private static List<DateRangeFilter> buildDateRangeFilter(DynamicObject cfgDym) {
		// Every period is computed relative to today, so the same scheme selects different bill
		// dates on different days; each matchentry row yields one filter in row order.
		Date today = KDDateUtils.today();
		List<DateRangeFilter> filterList = new ArrayList<>(4);
		DynamicObjectCollection rows = cfgDym.getDynamicObjectCollection("matchentry");
		for (DynamicObject row : rows) {
			Integer preYear = row.getInt("dateselector");
			Integer start = row.getInt("begindate");
			Integer end = row.getInt("enddate");
			BigDecimal factor = row.getBigDecimal("factor");
			DateRangeFilter dateRangeFilter = new DateRangeFilter(today, preYear, start, end, factor);
			filterList.add(dateRangeFilter);
		}
		return filterList;
	}


}
