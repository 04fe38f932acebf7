/*
 * Runs a stored schedule scheme by loading it, reading its scheme type and dispatching to one of
 * five invp business services through DispatchServiceHelper. executeSchemeById is the only public
 * entry, and it stops early when the scheme has no plan scheme. Each private helper wraps one
 * remote call whose single-element argument array holds a parameter map. The plan type builds its
 * own map from the scheduled record, while the other four types share the map built by the entry
 * method.
 */
package kd.scmc.invp.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InvpScheduleTaskHelper {
	
	private static final Log logger = LogFactory.getLog(InvpScheduleTaskHelper.class);
	
	public static void executeSchemeById(Object schemeId) {
		DynamicObject invScheme = BusinessDataServiceHelper.loadSingle(schemeId, "invp_schedule_scheme");
		String schemeType = invScheme.getString("schemetype");
		DynamicObject planScheme = invScheme.getDynamicObject("planscheme");
		if (planScheme == null) {
			logger.error("库存计划-调度方案的计划方案为空，不能执行定时任务");
			return;
		}
		Object planSchemeId = planScheme.getPkValue();
		logger.info(String.format("库存计划算法运行参数:planScheme = %s", planSchemeId));
		
		// This map is keyed "schemaId" for the four calculation services, whereas the plan service
		// reads "schemeId" from the map built in executePlanScheme.
		Map<String, Object> param = new HashMap<>(2);
		param.put("schemaId", planSchemeId);
		// A null schemetype makes this string switch throw NullPointerException, and an unmatched
		// value only logs and runs nothing.
		switch(schemeType) {
		case "invp_scheme":
			logger.info("开始执行库存计划");
			executePlanScheme(invScheme);
			break;
		case "invp_safestock_scheme":
			logger.info("开始计算安全库存");
			calSafeStockDays(param);
			break;
		case "invp_dailyavgcomsumption":
			logger.info("开始计算日均消耗");
			calPreDailyUse(param);
			break;
		case "invp_invlevel":
			logger.info("开始计算库存水位信息");
			calInvLevel(param);
			break;
		case "invp_calrulecfg":
			logger.info("开始计算库存水位更新方案");
			calInvLevelUpdate(param);
			break;
		default:
			logger.info(String.format("未知类型的方案类型：%s", schemeType));
		}
	}
	
	private static void executePlanScheme(DynamicObject scheduleScheme) {
		DynamicObject org = scheduleScheme.getDynamicObject("org");
		DynamicObject planScheme = scheduleScheme.getDynamicObject("planscheme");
		// The org check is the one that decides here, since the caller has already returned on a
		// missing plan scheme.
		if (org == null || planScheme == null) {
			logger.error("库存计划-调度方案的计划组织或者计划方案为空，不能执行定时任务");
			return;
		}
		logger.info(String.format("库存计划算法运行参数:org = %s, planScheme = %s", org.getPkValue(), planScheme.getPkValue()));
		Map<String, Object> param = new HashMap<>(4);
		param.put("planOrg", org.getPkValue());
		// The plan date is the moment of execution, so each scheduled run plans from its own
		// current time.
		param.put("planDate",new Date());
		param.put("schemeId", planScheme.getPkValue());
		DispatchServiceHelper.invokeBizService("scmc", "invp", "InvPlanService", "doInvPlan", new Object[] { param });
	}
	
	
	private static void calSafeStockDays(Map<String, Object> param) {
		DispatchServiceHelper.invokeBizService("scmc", "invp", "SafeStockService", "executeCal", new Object[] { param });

	}
	
	private static void calPreDailyUse(Map<String, Object> param) {
		DispatchServiceHelper.invokeBizService("scmc", "invp", "DailyAvgConsumptionService", "calc",
					new Object[] { param });
	}

	private static void calInvLevel(Map<String, Object> param) {
		DispatchServiceHelper.invokeBizService("scmc", "invp", "InvLevelService", "calc", new Object[]{param});
	}

	private static void calInvLevelUpdate(Map<String, Object> param) {
		DispatchServiceHelper.invokeBizService("scmc", "invp", "InvLevelUpdateService", "execute", new Object[]{param});
	}

}
