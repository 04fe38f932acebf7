/*
 * Static helpers for the inventory-planning calculation, mostly shared state-free utilities. One
 * group launches a full plan run or a single batch: the batch path turns a loosely typed parameter
 * map into an InvPlanContext before handing it to InvPlanStepExecutor. Another loads
 * inventory-level rows into that context, using a field list assembled from level factors. For
 * plan type D, it attaches each level's supply days and derives order period and target inventory
 * days from today's date. The rest run bill operations and format their errors, build match keys
 * and field indexes, and keep warning flags in a shared cache region.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.InvLevelDimension;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.WarnConfig;
import kd.scmc.invp.business.step.InvPlanStepExecutor;

public class InvPlanHelper {

    private static Log logger = LogFactory.getLog(InvPlanHelper.class);

    /**
     * Upper bound of thirteen nines checked by maxValueCheck; values equal to it still pass.
     */
    private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999");

    /**
     * Reads planOrg, planDate and schemeId by direct cast, so they must be present with those
     * types. When absent, outTime falls back to 3600 and debugMode to false. The executor's result
     * is returned unchanged.
     */
    public static Long doInvPlan(Map<String, Object> params) {

        Long planOrg = (Long) params.get("planOrg");
        Date planDate = (Date) params.get("planDate");
        Long schemeId = (Long) params.get("schemeId");
        int outTime = (Integer) params.getOrDefault("outTime", 3600);
        boolean debugMode = (Boolean) params.getOrDefault("debugMode", false);
        InvPlanStepExecutor executor = new InvPlanStepExecutor(schemeId, planOrg, planDate, outTime, debugMode);
        return executor.execute();
    }

    /**
     * Always logs the throwable first. A KDBizException yields only its message. For other
     * throwables it renders the cause, or the throwable itself when there is no cause, followed by
     * at most ten stack frames.
     */
    public static String getExceptionMessage(Throwable e) {
        logger.error(e.getMessage(), e);
        StringBuilder builder = new StringBuilder();
        if (e instanceof KDBizException) {
            return e.getMessage();
        }
        if (null != e.getCause()) {
            builder.append(e.getCause()).append("\n");

            int i = 0;
            for (StackTraceElement stackTraceElement : e.getCause().getStackTrace()) {
                builder.append(stackTraceElement).append("\n");

                // After the tenth frame is appended, "..." is added and the loop stops, so the
                // text never grows past ten frames.
                if (++i >= 10) {
                    builder.append("...").append("\n");
                    break;
                }
            }

        } else {
            builder.append(e).append("\n");

            int i = 0;
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                builder.append(stackTraceElement).append("\n");

                if (++i >= 10) {
                    builder.append("...").append("\n");
                    break;
                }
            }
        }

        return builder.toString();
    }

    /**
     * Fixes the resource project to "scmc-invp-form", so callers pass only the default text, the
     * resource id and format arguments.
     */
    public static String loadKDString(String description, String resourceId, Object... args) {
        return ResManager.loadKDString(description, resourceId, "scmc-invp-form", args);
    }

    /**
     * Starts with the result's overall message, if any. It then adds each bill's grouped errors
     * from getOperateErrorMsg, prefixed by a localized bill-number label when that bill's number
     * is known.
     */
    public static String getBillOperateErrorMsg(OperationResult operateResult) {
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(operateResult.getMessage())) {
            errorMsgBuilder.append(operateResult.getMessage()).append("\n");
        }
        List<IOperateInfo> allErrorOrValidateInfo = operateResult.getAllErrorOrValidateInfo();
        Map<String, String> errorMap = getOperateErrorMsg(allErrorOrValidateInfo);
        // Keyed by the pk as text, the form errorMap uses.
        Map<Object, String> billNos = new HashMap<>();
        operateResult.getBillNos().forEach((id, billNo) -> billNos.put(id.toString(), billNo));
        for (Map.Entry<String, String> error : errorMap.entrySet()) {
            // A pk that has errors but no entry in getBillNos gets its messages without the number
            // line.
            if (!StringUtils.isEmpty(billNos.get(error.getKey()))) {
                errorMsgBuilder.append(ResManager.loadKDString("单据编码：", "InvPlanSavePlanOrder_0", "scmc-invp-form", new Object[0]))
                        .append(billNos.get(error.getKey())).append("\n");
            }
            errorMsgBuilder.append(error.getValue());
        }
        return errorMsgBuilder.toString();
    }

    /**
     * Groups messages by the pk's string form, each message followed by a newline, so two infos
     * for pk 42 become "msgA\nmsgB\n" under "42". A null or empty list gives an empty map.
     */
    public static Map<String, String> getOperateErrorMsg(List<IOperateInfo> allErrorOrValidateInfo) {
        Map<String, String> errorMap = new HashMap<>();
        if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                Object billId = operateInfo.getPkValue();
                // Seeds an empty string so the concatenation below never prepends the text "null".
                errorMap.putIfAbsent(billId.toString(), "");
                errorMap.put(billId.toString(), errorMap.get(billId.toString()) + operateInfo.getMessage() + "\n");
            }
        }
        return errorMap;
    }

    /**
     * Runs the operation in its own new transaction with the workflow variable set to false. It
     * returns the ids the operation reports as successful. Failures are written into the caller's
     * errorMsgBuilder under the given header line.
     */
    public static Set<Object> doBillOperation(String operate, String entityNum, Object[] ids, String message, StringBuilder errorMsgBuilder) {
        Set<Object> successIds = new HashSet<>();
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("WF", "false");
                OperationResult operateResult = OperationServiceHelper.executeOperate(operate, entityNum, ids, operateOption);
                // An unsuccessful result is still partly used: its error text is recorded, and the
                // ids that did succeed are still collected below.
                if (!operateResult.isSuccess()) {
                    errorMsgBuilder.append(message).append("\n");
                    errorMsgBuilder.append(getBillOperateErrorMsg(operateResult));
                }
                successIds.addAll(operateResult.getSuccessPkIds());
            } catch (Exception e) {
                errorMsgBuilder.append(message).append("\n");
                errorMsgBuilder.append(getExceptionMessage(e));
                // On an exception, nothing has been added to successIds, so the caller gets an
                // empty set and the transaction is rolled back.
                txHandle.markRollback();
            }
        }
        return successIds;
    }

    /**
     * Maps each field alias to its position in the row meta so callers can read rows by index.
     */
    public static Map<String, Integer> getFieldIndexMap(RowMeta rowMeta) {
        Map<String, Integer> fieldIndexMap = new HashMap<>(16);
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            String alias = field.getAlias();
            fieldIndexMap.put(alias, rowMeta.getFieldIndex(alias));
        }
        return fieldIndexMap;
    }

    /**
     * Joins the listed fields' values, each followed by "$", to form a lookup key. A DynamicObject
     * contributes its id and a null contributes "null", so material id 100 and a null org give
     * "100$null$".
     */
    public static String getMatchKey(Row row, List<String> matchFields) {
        StringBuilder matchValueBuilder = new StringBuilder();
        for (String matchField : matchFields) {
            Object fieldValue = row.get(matchField);
            if (row.get(matchField) instanceof DynamicObject){
                fieldValue = (((DynamicObject) row.get(matchField)).get("id"));
            }
            if (fieldValue == null){
                fieldValue = "null";
            }
            matchValueBuilder.append(fieldValue).append("$");
        }
        return matchValueBuilder.toString();
    }

    /**
     * Returns days from currentDay to the next supply day, plus days from that supply day to the
     * one after it, wrapping over the cycle length. Example, weekly with days [1,5] and today 3:
     * fromDay 5, toDay wraps to 1, then 2 + (1-5+7) = 5. The list must be non-empty, because
     * get(0) is used as the wrap-around value.
     */
    public static int getOrderPeriod(int currentDay, List<Integer> supplyDayList, int curDayCount, int nextDayCount) {
        //升序排列
        supplyDayList.sort(Comparator.comparingInt(o -> o));
        int fromDay = 0;
        int toDay = 0;
        int dayCount = curDayCount;
        for (Integer day : supplyDayList) {
            if (day >= currentDay) {
                fromDay = day;
                break;
            }
        }
        // Zero marks "no supply day on or after today", so the cycle restarts at the first day and
        // the next cycle's length is used. For today 6 with [1,5]: fromDay 1, toDay 5, giving
        // (1-6+7) + 4 = 6.
        if (fromDay == 0) {
            fromDay = supplyDayList.get(0);
            dayCount = nextDayCount;
        }
        for (Integer day : supplyDayList) {
            if (day > fromDay) {
                toDay = day;
                break;
            }
        }
        // With a single supply day, toDay equals fromDay, so the order period below becomes a full
        // cycle. [3] with today 3 gives 0 + 7.
        if (toDay == 0) {
            toDay = supplyDayList.get(0);
        }
        int currentPeriod = fromDay - currentDay;
        // A negative gap means fromDay lies in the next cycle, so the current cycle's length is
        // added.
        currentPeriod = currentPeriod < 0 ? (currentPeriod + curDayCount) : currentPeriod;

        int orderPeriod = toDay - fromDay;
        // Uses <= so that equal days count as a whole cycle rather than zero.
        orderPeriod = orderPeriod <= 0 ? (orderPeriod + dayCount) : orderPeriod;

        return currentPeriod + orderPeriod;
    }

    /**
     * Converts Calendar's Sunday-first numbering (Sunday 1 … Saturday 7) to Monday 1 … Sunday 7.
     * For example, Calendar's Wednesday 4 becomes 3.
     */
    public static int castWeekDay(int dayOfWeek) {
        // 将系统的星期转换为自定义星期
        if (1 == dayOfWeek){
            // 周日转换为7
            return 7;
        }else {
            return dayOfWeek-1;
        }
    }

    /**
     * Collects the level ids from every calRange entry and queries invp_invlevel with the selector
     * built for the main plan type. It stores the rows in the context keyed by id.
     */
    public static void initInvLevel(InvPlanContext ctx) {
        InvPlanScheme scheme = ctx.getScheme();
        String mainPlanType = scheme.getMainPlanType();
        String selector = getInvLevelSelector(ctx,mainPlanType,scheme.getDimension());
        Set<Long> idSet = new HashSet<>(ctx.getCalRange().size());
        for (Map<String, Object> levelInfo : ctx.getCalRange().values()) {
             idSet.add((Long)levelInfo.get("id") );
        }
        QFilter filter = new QFilter("id","in",idSet);
        DynamicObjectCollection invLevels = QueryServiceHelper.query("invp_invlevel",selector,filter.toArray());
        // D 级补货计划
        if ("D".equals(mainPlanType)){
            // D级补货查询补货日
            Map<Long, List<Integer>> level2DayMap = getLevel2DayMap(idSet);
            // The D selector includes "null as supplyday", which gives each row a slot to hold its
            // day list. A level with no supply-day rows gets null here.
            for (DynamicObject invLevel : invLevels) {
                List<Integer> planDays = level2DayMap.get(invLevel.getLong("id"));
                invLevel.set("supplyday",planDays);
            }
        }
        Map<Long,DynamicObject> invLevelMap = new HashMap<>(16);
        for (DynamicObject invLevel : invLevels) {
            invLevelMap.put(invLevel.getLong("id"),invLevel);
        }
        ctx.setInvLevelMap(invLevelMap);
    }

    /**
     * 更新补货日级别信息
     * @param ctx
     */
    public static void updatePeriodcLevel(InvPlanContext ctx) {
        InvPlanScheme scheme = ctx.getScheme();
        String mainPlanType = scheme.getMainPlanType();
        // Only plan type D has supply days, so every other type returns without querying or
        // writing anything.
        if (!"D".equals(mainPlanType)){
            return;
        }
        String selector = getInvLevelSelector(ctx, mainPlanType, scheme.getDimension());
        Set<Long> idSet = new HashSet<>(ctx.getCalRange().size());
        for (Map<String, Object> levelInfo : ctx.getCalRange().values()) {
            idSet.add((Long)levelInfo.get("id") );
        }
        QFilter filter = new QFilter("id","in",idSet);
        DynamicObjectCollection invLevels = QueryServiceHelper.query("invp_invlevel",selector,filter.toArray());
        // D 级补货查询补货日
        Map<Long, List<Integer>> level2DayMap = getLevel2DayMap(idSet);
        // 补货日周期
        Map<String,Integer> planDay2PeriodMap = new HashMap<>(16);
        List<Object[]> paramList = new ArrayList<>();
        for (DynamicObject invLevel : invLevels) {
            // Each level in range needs at least one supply day here, because the key loop and
            // getOrderPeriod iterate over this list.
            List<Integer> planDays = level2DayMap.get(invLevel.getLong("id"));
            invLevel.set("supplyday",planDays);
            String dayKey = invLevel.getString("supplytype");
            StringBuilder keyBuilder = new StringBuilder();
            keyBuilder.append(dayKey);
            for (Integer planDay : planDays) {
                keyBuilder.append("-").append(planDay);
            }
            // The key joins supply type and day values, e.g. "A-1-5", so levels sharing a schedule
            // compute their period once per call.
            dayKey = keyBuilder.toString();
            if (!planDay2PeriodMap.containsKey(dayKey)){
                // The period depends on today's date through getOrderPeriod, which is why the
                // cache lives only inside this call.
                int orderPeriod = InvPlanHelper.getOrderPeriod(planDays,invLevel.getString("supplytype"));
                planDay2PeriodMap.put(dayKey,orderPeriod);
            }
            // 订货周期
            int orderPeriod = planDay2PeriodMap.get(dayKey);
            BigDecimal safeInvDays = invLevel.getBigDecimal("safeinvdays");
            BigDecimal leadTime = invLevel.getBigDecimal("leadtime");
            // For example, an order period of 5, 2 safety days and a lead time of 3 give a target
            // of 10.
            BigDecimal tarInvDays = new BigDecimal(orderPeriod).add(safeInvDays).add(leadTime);
            // 目标库存天数=订货周期+安全库存天数+提前期
            invLevel.set("tgtinvdays",tarInvDays);
            paramList.add(new Object[]{new BigDecimal(orderPeriod),tarInvDays,invLevel.getLong("id")});
        }
        if (!paramList.isEmpty()){
            // The batch update runs on the database route registered for invp_invlevel, so it
            // targets the same store the query read.
            String dbRouteKey = MetadataServiceHelper.getDataEntityType("invp_invlevel").getDBRouteKey();
            // Only the computed order period and target days are persisted. The supplyday value
            // set on the rows above stays in memory.
            DB.executeBatch(DBRoute.of(dbRouteKey),"UPDATE T_INVP_INVLEVEL SET FORDERPERIOD = ?, FTGTINVDAYS= ? WHERE FID = ?",paramList);
        }
        paramList.clear();
    }

    /**
     * Returns level id mapped to its supply-day values in result-set order. Levels without rows
     * are absent from the map, and the values are not sorted here; getOrderPeriod sorts them
     * later.
     */
    private static Map<Long, List<Integer>> getLevel2DayMap(Set<Long> idSet) {
        StringBuilder sql = new StringBuilder(128);
        sql.append("SELECT A.FID FLEVELID,B.FVALUE FDAY FROM T_INVP_LEVELSUPPLYDAY  A INNER JOIN T_INVP_SUPPLYDAY B ON A.FBASEDATAID  = B.FID WHERE A.FID IN (");
        // The ids are numeric Longs, and they are joined directly into the IN list.
        sql.append(String.join(",", idSet.stream().map(id -> id.toString()).collect(Collectors.toList()))).append(")");
        return DB.query(DBRoute.of("scm"), sql.toString(), new ResultSetHandler<Map<Long, List<Integer>>>() {

            @Override
            public Map<Long, List<Integer>> handle(ResultSet rs) throws Exception {
                Map<Long, List<Integer>> resultMap = new HashMap<>();

                while (rs.next()) {
                    long levelId = rs.getLong("FLEVELID");
                    int day = rs.getInt("FDAY");

                    resultMap.computeIfAbsent(levelId, key -> new ArrayList<>()).add(day);
                }
                return resultMap;
            }
        });
    }

    /**
     * Builds a comma-separated select list for invp_invlevel. It combines the field keys of
     * enabled, non-preset level factors shown on that entity for the plan type, the fields that
     * type needs, common time and identity fields, the scheme's dimension fields and each warning
     * config's level field. Using a set removes duplicates, but it leaves the order unspecified.
     */
    private static String getInvLevelSelector(InvPlanContext ctx,String planType,InvLevelDimension dimension) {
        Set<String> fieldSet = new HashSet<>(16);
        // 构建QFilter
        QFilter qFilter = PlanTypeHelper.buildFilter(planType);
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("entryentity.plantype", "=", planType);
        qFilter.and("entryentity.relentity", "=", "invp_invlevel");
        qFilter.and("entryentity.isshow", "=", Boolean.TRUE);
        qFilter.and("ispreset", "=", Boolean.FALSE);

        String selectFields = "entryentity.relfieldkey as relfieldkey";
        DataSet dataSet = QueryServiceHelper.queryDataSet(InvPlanHelper.class.getName(), "invp_levelfactor", selectFields,
                        qFilter.toArray(), null);
        // try-with-resources closes the factor DataSet once its rows have been read.
        try(DataSet factorRows = dataSet){
            for (Row row : factorRows) {
                String relFieldKey = row.getString("relfieldkey");
                if (StringUtils.isNotEmpty(relFieldKey)){
                    fieldSet.add(relFieldKey);
                }
            }
        }
        if ("A".equals(planType)){
            fieldSet.add("reorder");
            fieldSet.add("ecobatch");
        }
        // D 删除补货日字段
        if ("D".equals(planType)){
            fieldSet.add("tgtinvdays");
            fieldSet.add("safeinvdays");
            fieldSet.add("dailyconsume");
            fieldSet.add("urgentinvdays");
            fieldSet.add("supplytype");
            // The supplyday value may have come in through a level factor. It is swapped for a
            // null alias so the query returns a placeholder that initInvLevel and
            // updatePeriodcLevel overwrite with the day list.
            fieldSet.remove("supplyday");
            fieldSet.add("null as supplyday");
        }

        if ("B".equals(planType)){
            fieldSet.add("max");
            fieldSet.add("min");
        }

        if ("E".equals(planType)){
            fieldSet.add("safeinv");
        }
        fieldSet.add("postprocessingtime");
        fieldSet.add("deliverytime");
        fieldSet.add("preprocessingtime");
        fieldSet.add("leadtime");
        fieldSet.add("id");

        List<String> dimensionFields =  dimension.getDimensions();
        for (String dimensionField : dimensionFields) {
            fieldSet.add(dimensionField);
        }

        fieldSet.add("planner");
        fieldSet.add("number");
        fieldSet.add("plangroup");

        // Any WarnConfig field is added as-is, so its name must be a valid invp_invlevel property.
        List<WarnConfig> warnConfigs = ctx.getScheme().getWarnConfigs();
        if (warnConfigs != null) {
            for (WarnConfig warnConfig : warnConfigs) {
                fieldSet.add(warnConfig.getLevelFactorField());
            }
        }
        return String.join(",", fieldSet);
    }


    /**
     * Derives the cycle for getOrderPeriod from the current system date. Supply type "A" is
     * weekly, with 7-day cycles and Monday-based day numbers. Any other type is monthly, using the
     * current month's length and then the next month's. supplyType must not be null.
     */
    public static int getOrderPeriod(List<Integer> supplyDayList,String supplyType) {
        int orderPeriod = 0;
        Calendar calendar = Calendar.getInstance();
        //周补货
        if (supplyType.equals("A")) {
            //一周中的第几天 从1开始 周日第1天
            int currentDay = InvPlanHelper.castWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
            orderPeriod = InvPlanHelper.getOrderPeriod(currentDay,supplyDayList,7,7);

        } else { //月补货
            // 当月最大天数
            int curDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Monthly example: today 28 in a 30-day month with days [5,20] and a 31-day next month
            // gives (5-28+30) + (20-5) = 22.
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            // 下一个月最大天数
            calendar.add(Calendar.MONTH, 1);
            int nextDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) ;
            orderPeriod = InvPlanHelper.getOrderPeriod(currentDay,supplyDayList,curDayCount,nextDayCount);


        }
        return orderPeriod;
    }

    /**
     * Loads the scheme and replaces its reference properties with fully loaded objects: the calc
     * rule (only when updatelevel is set), the dimension, the demand and supply models with their
     * field mappings, the two match mappings and the algorithm plan. Every reference except
     * calcrule and dimension must be filled, because each is dereferenced without a null check.
     */
    public static DynamicObject getInvPlanSchemeDynamicObj(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "invp_scheme");
        if (scheme.getBoolean("updatelevel")){
            DynamicObject levelUpdateScheme = BusinessDataServiceHelper.loadSingleFromCache(scheme.getDynamicObject("calcrule").getLong("id"), "invp_calrulecfg"
                    , "number,enable,createorg,plantype,dimension,calcruleentry.levelfactor,calcruleentry.caltype,calcruleentry.queryscheme,calcruleentry.calcrulejson_tag,calcruleentry.levelfactors");
            scheme.set("calcrule",levelUpdateScheme);
        }

        DynamicObject demandModel = BusinessDataServiceHelper.loadSingle(scheme.getDynamicObject("demandmodel").getLong("id"),"invp_model_register");
        DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle(scheme.getDynamicObject("supplymodel").getLong("id"), "invp_model_register");

        if (scheme.getDynamicObject("dimension") != null){
            DynamicObject invDimensionInfo =  BusinessDataServiceHelper.loadSingle(scheme.getDynamicObject("dimension").getLong("id"),"msplan_plan_dimension");
            scheme.set("dimension",invDimensionInfo);
        }
        // Collects every field-mapping id from both models, including their output mappings, so
        // all mappings load in one query.
        Set<Long> filedMapIdSet = new HashSet<>();
        DynamicObjectCollection demandEntries = demandModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject entry : demandEntries) {
            filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
        }
        long outPutResultMapId = demandModel.getDynamicObject("outputresult").getLong("id");
        filedMapIdSet.add(outPutResultMapId);

        DynamicObjectCollection supplyEntries = supplyModel.getDynamicObjectCollection("entryentityds");
        for (DynamicObject entry : supplyEntries) {
            filedMapIdSet.add(entry.getDynamicObject("billfieldmap").getLong("id"));
        }
        long out2SupplyMapId = supplyModel.getDynamicObject("outputmappingsupply").getLong("id");
        filedMapIdSet.add(out2SupplyMapId);
        QFilter filter = new QFilter("id","in",filedMapIdSet.toArray());
        String selectProperties = "id,isenable,sourcebill,targetobj,colsmap.selectvalue,colsmap.targetobjcol,colsmap.sourcebillcol,colsmap.formula,colsmap.formula_tag";
        DynamicObject[] fieldMappings = BusinessDataServiceHelper.load("sbs_billfieldmapping",selectProperties,filter.toArray());
        // Ids returned by the load are distinct, so toMap does not meet duplicate keys. An id with
        // no loaded mapping makes the later set calls store null.
        Map<Long,DynamicObject> fieldMap = Arrays.stream(fieldMappings).collect(Collectors.toMap(mapping -> mapping.getLong("id"),mapping ->mapping));
        for (DynamicObject demandEntry : demandEntries) {
            long fieldMapId = demandEntry.getDynamicObject("billfieldmap").getLong("id");
            demandEntry.set("billfieldmap",fieldMap.get(fieldMapId));
        }
        demandModel.set("entryentityds",demandEntries);
        demandModel.set("outputresult",fieldMap.get(outPutResultMapId));
        scheme.set("demandmodel",demandModel);
        for (DynamicObject supplyEntry : supplyEntries) {
            long fieldMapId = supplyEntry.getDynamicObject("billfieldmap").getLong("id");
            supplyEntry.set("billfieldmap",fieldMap.get(fieldMapId));
        }
        supplyModel.set("entryentityds",supplyEntries);
        supplyModel.set("outputmappingsupply",fieldMap.get(out2SupplyMapId));
        scheme.set("supplymodel",supplyModel);
        Set<Long> matchMappingIds = new HashSet<>();
        long sup2DemandMappingId = scheme.getDynamicObject("suptodemmapping").getLong("id");
        long demand2LevelMappingId = scheme.getDynamicObject("demtolevelmapping").getLong("id");
        matchMappingIds.add(sup2DemandMappingId);
        matchMappingIds.add(demand2LevelMappingId);
        // Both match mappings are fetched together from the cache and then assigned back by id.
        Map<Object, DynamicObject> matchMappingMap = BusinessDataServiceHelper.loadFromCache(matchMappingIds.toArray(),"invp_matchmapping_config");
        scheme.set("suptodemmapping",matchMappingMap.get(sup2DemandMappingId));
        scheme.set("demtolevelmapping",matchMappingMap.get(demand2LevelMappingId));
        long algoId = scheme.getDynamicObject("algorithmplan").getLong("id");
        DynamicObject algoPlan = BusinessDataServiceHelper.loadSingle(algoId,"invp_algoconfig",
                "number,entryentity,batchcal,enable,status,entryentity.algorithm,entryentity.algorithm.algotype");
        scheme.set("algorithmplan",algoPlan);
        return scheme;
    }

    /**
     * Runs one batch of an already started plan. logentries and rate must be present, and rate
     * must be an Integer, because both are read by direct cast.
     */
    public static void doCalcByOneBatch(Map<String, Object> params) {
        InvPlanContext batchCtx = buildBatchContext(params);
        List<Long> logIds = (List<Long>) params.get("logentries");
        int rate = (Integer) params.get("rate");
        InvPlanStepExecutor executor = new InvPlanStepExecutor();
        executor.executeOneBatch(batchCtx,logIds,rate);
    }

    /**
     * 构建计算上下文
     * @param params
     */
    private static InvPlanContext buildBatchContext(Map<String, Object> params) {
        InvPlanContext batchCtx = new InvPlanContext();
        batchCtx.setLogId(Long.parseLong(params.get("logId").toString()));
        batchCtx.setSchemeId(Long.parseLong(params.get("schemeId").toString()));
        batchCtx.setPlanOrg(Long.parseLong(params.get("planOrgId").toString()));
        // 计算日期
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date planDate = null;
        try {
            planDate = fmt.parse(params.get("planDate").toString());
        } catch (ParseException e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
        batchCtx.setPlanDate(planDate);
        batchCtx.setCalcNum((String)params.get("calNum"));
        // 计算范围内的值统一转换为Long
        Map<String,Map<String,Object>> calRange = (Map<String, Map<String,Object>>) params.get("calRange");
        for (Map<String, Object> calRangeMap : calRange.values()) {
            // Replaces values under existing keys only, which leaves the map's structure unchanged
            // while iterating. A non-numeric value throws NumberFormatException.
            calRangeMap.forEach((key,value) -> calRangeMap.put(key,Long.parseLong(value.toString())));
        }
        batchCtx.setCalRange(calRange);
        // debugMode is cast directly, so a missing key yields null and unboxing it fails in the
        // setter.
        batchCtx.setDebugMode((Boolean)params.get("debugMode"));
        batchCtx.setMatchDetailId(Long.parseLong(params.get("matchDetailId").toString()));
        return batchCtx;
    }

    /**
     * Returns the union when both sets are given, whichever one is non-null otherwise, and null
     * when both are null.
     */
    public static  DataSet mergeDataSet(DataSet dataSet1, DataSet dataSet2){
        if (dataSet1 != null && dataSet2 != null){
            return dataSet1.union(dataSet2);
        }
        if (dataSet1!=null){
            return dataSet1;
        }

        if (dataSet2!=null){
            return dataSet2;
        }
        return null;
    }

    /**
     * 获取date的0点日期
     * @param date
     * @return
     */
    public static Date getPureDate(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The result is midnight in the JVM's default time zone.
        return calendar.getTime();
    }

    /**
     * Throws on the first value strictly above MAX_VALUE, with that value in the localized
     * message. Every argument must be non-null.
     */
    public static void maxValueCheck(BigDecimal... values){
        for (BigDecimal value : values) {
            if (value.compareTo(MAX_VALUE) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前计算的结果值[%s]超过系统预制最大值[9999999999999]，请减少参与运算的数据。", "InvpSafeStockCalHelper_0", "scmc-invp-form", new Object[0]), value));
            }
        }
    }
    /**
     * Returns "name(number)" for the organization, or an empty string when no bos_org row has that
     * id.
     */
    public static String getPlanOrgInfo(Long planOrg) {
        StringBuilder message = new StringBuilder();
        String selectFields = "id,name,number";
        QFilter[] filters = {new QFilter("id", "=", planOrg)};
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", selectFields,filters);
        if (orgInfo != null){
            message.append(orgInfo.getString("name")).append('(').append(orgInfo.getString("number")).append(')');
        }
        return message.toString();
    }

    /**
     * Stores the key as its own value in the shared "invPlanCalc" region for eight hours. Together
     * with warnMessageExist, this lets a warning be raised once per key until it expires or is
     * released.
     */
    public static void addWarnMessage(String warnKey) {
        // 获取缓存对象
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // 告警相关的信息，编码
        sessionLessCache.put(warnKey,warnKey,8, TimeUnit.HOURS);
    }

    public static boolean warnMessageExist(String warnKey) {
        // 获取缓存对象
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        // A key counts as present only while its cached value is non-empty, which addWarnMessage
        // ensures for any non-empty key.
        return StringUtils.isNotEmpty(sessionLessCache.get(warnKey));
    }
    /**
     * Removing the key lets the next check report it absent before the eight-hour expiry.
     */
    public static void releaseWarnMessage(String warnKey) {
        // 获取缓存对象
        DistributeSessionlessCache sessionLessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("invPlanCalc");
        sessionLessCache.remove(warnKey);
    }
}
