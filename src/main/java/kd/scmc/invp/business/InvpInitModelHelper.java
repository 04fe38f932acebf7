/*
 * Seeds inventory-planning preset data for each organization. It finds the organizations under one
 * fixed organization view and records which of the three init items each of them lacks. On request
 * it clones preset records from a classpath resource into new records owned by an organization.
 * initInvPlanData runs each chosen item's builder: algorithm registrations are saved before the
 * config that points to them by position, and query schemes are saved before the calculation rules
 * that look them up by a composite key, inside a new transaction. Each builder reads JSON lines
 * through getInitResources, clones them with dynamicObjectClone, saves them through the operation
 * service, and raises a business exception with the collected messages on failure.
 */
package kd.scmc.invp.business;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scmc.invp.common.enumeration.InitContextEnum;
import kd.scmc.invp.common.helper.InvpLevelUpdateSchemeHelper;

/**
 * 库存计划预置数据初始化帮助类
 * 
 */
public class InvpInitModelHelper {

  private static final Log logger = LogFactory.getLog(InvpInitModelHelper.class);

  /**
   * 获取拥有库存（默认规划）计划视图的组织
   * 
   * @return 拥有库存（默认规划）计划视图的组织Ids
   */
  public static Set<Long> getOrgIdsByPlanView() {
    Set<Long> idSet = new HashSet<>(16);
    // Only rows of one fixed view that are also control units are kept; the set collapses an
    // organization listed more than once.
    QFilter viewFilter = new QFilter("view", "=", 914427355726916608L);
    QFilter ctrlFilter = new QFilter("isctrlunit", "=", true);
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvpInitModelHelper.class.getName(),
        "bos_org_structure", "org,isctrlunit", new QFilter[] {viewFilter, ctrlFilter}, null)) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        long id = row.getLong("org");
        idSet.add(id);
      }
    }
    logger.info("获取到的计划控制视图组织ID集合为：" + idSet);
    return idSet;
  }

  /**
   * 为组织补充尚未存在的初始化项数据
   * 
   * @param orgId 组织ID
   */
  public static void initConfigData(long orgId) {
    // 初始化数据标记
    // A:基础资源模型库
    // B:算法知识模型库
    // D:级次更新水位
    QFilter qFilter = new QFilter("org", "=", orgId);
    List<DynamicObject> newItems = new ArrayList<>(8);
    // Starts from every enum value and removes each one whose code already has a row for this
    // organization, so what is left is exactly the items still to create. Duplicate rows for one
    // code are harmless because remove simply finds nothing the second time.
    List<InitContextEnum> missingItems = new ArrayList<>(Arrays.asList(InitContextEnum.values()));
    try (DataSet initItems = QueryServiceHelper.queryDataSet(InvpInitModelHelper.class.getName(),
        "invp_init_model", "modelitem", new QFilter[] {qFilter}, null)) {
      while (initItems.hasNext()) {
        Row row = initItems.next();
        String initType = row.getString("modelitem");
        // 存在关联的要移除
        InitContextEnum initEnum = getInitContextEnum(initType);
        // Codes that getInitContextEnum does not recognize come back as null and are ignored.
        if (initEnum != null) {
          missingItems.remove(initEnum);
        }
      }
    }
    // Each new row starts in status "B" (not finished) and takes its code from the reverse of
    // getInitContextEnum. For example, if the organization already has rows "A" and "D", only
    // AlgoModule remains and one row with modelitem "B" is built.
    for (InitContextEnum initContextEnum : missingItems) {
      DynamicObject data =
          BusinessDataServiceHelper.newDynamicObject("invp_init_model");
      data.set("org", orgId);
      data.set("createtime", new Date());
      data.set("creator", RequestContext.get().getCurrUserId());
      data.set("initstatus", "B");
      data.set("inittext", initContextEnum.getValue());
      String modelItem = "";
      switch (initContextEnum) {
        case ResModule:
          modelItem = "A";
          break;
        case AlgoModule:
          modelItem = "B";
          break;
        case UpdateLevel:
          modelItem = "D";
          break;
        // Any enum value outside the three cases keeps an empty item code.
        default:
          break;
      }
      data.set("modelitem", modelItem);
      newItems.add(data);
    }
    // When the organization already has every item, nothing is saved.
    if (missingItems.isEmpty()) {
      return;
    }
    SaveServiceHelper.save(newItems.toArray(new DynamicObject[0]));
  }

  /**
   * 初始化项编码对应的初始化项
   *
   * @param initType 初始化项编码
   * @return 初始化项；未知编码为null
   */
  public static InitContextEnum getInitContextEnum(String initType) {
    // This mapping must match the reverse switch in initConfigData, or existing items would be
    // created again.
    switch (initType) {
      case "A":// A:基础资源模型库
        return InitContextEnum.ResModule;
      case "B":// B:算法知识模型库
        return InitContextEnum.AlgoModule;
      case "D":// D:级次更新水位
        return InitContextEnum.UpdateLevel;
      default:
        return null;
    }
  }

  /**
   * 初始化库存计划预置数据
   * 
   * @param useOrgId 业务组织
   * @param ids 初始化项的单据ID
   * @param initEnums 选择的要初始化的到项目
   */
  public static void initInvPlanData(long useOrgId, List<Long> ids, List<InitContextEnum> initEnums) {
    // With no row IDs or no chosen items, nothing is built and no status is changed.
    if (ids.isEmpty() || initEnums.isEmpty()) {
      return;
    }
    // The organization and current user are loaded once and passed to every builder as owner,
    // creator and modifier.
    DynamicObject org =
        BusinessDataServiceHelper.loadSingleFromCache(useOrgId, "bos_org");
    Long userId = RequestContext.get().getCurrUserId();
    DynamicObject user =
        BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    // Items run in the caller's list order. An exception from any builder leaves the loop before
    // the status update below, so the rows stay unfinished.
    for (InitContextEnum initEnum : initEnums) {
      switch (initEnum) {
        case AlgoModule:// 算法知识模型库 invp_algoregister invp_algoconfig
          InvpInitModelHelper.initAlgoModule(useOrgId, userId, org, user);
          break;
        case ResModule:// 基础资源模型库 invp_model_register
          List<String> modelList = Arrays.asList("avgconsumptiondata", "demandmodeldata",
              "supplymodeldata", "safestockdata");
          execInit("invp_model_register", modelList, useOrgId, userId, org, user, null);
          break;
        case UpdateLevel:// 级次及更新水位 invp_calrulecfg invp_queryschema
          InvpInitModelHelper.initLevelUpdateScheme(org, user);
          break;
        default:
          break;
      }
    }
    // 修改初始化项完成状态
    // A:已完成，B-未完成
    Timestamp timestamp = new Timestamp(new Date().getTime());
    String updateSql =
        "update t_invp_initmodel set finitstatus = 'A',fmodifierid = ?, fmodifytime = ? "
            + "where fid = ?";
    List<Object[]> params = new ArrayList<>(ids.size());
    for (Long id : ids) {
      params.add(new Object[] {userId, timestamp, id});
    }
    // Writes straight to the table on the "scm" route instead of through an entity save, with one
    // parameter row per init-model ID.
    DB.executeBatch(new DBRoute("scm"), updateSql, params);
  }

  private static void initAlgoModule(long orgId, Long userId, DynamicObject org, DynamicObject user) {
    // The returned IDs follow the line order of the resource file, not the order of this list,
    // because getInitResources scans the file from top to bottom.
    List<String> algoSteps = Arrays.asList("algoregister01", "algoregister02", "algoregister03",
        "algoregister04", "algoregister05", "algoregister06", "algoregister07", "algoregister08",
        "algoregister09", "algoregister10");
    List<Long> registerIds =
        execInit("invp_algoregister", algoSteps, orgId, userId, org, user, null);
    // Config entries are linked to registrations by index: entry j gets registerIds[j]. The
    // config's entry count must therefore not exceed the number of registrations saved just
    // before.
    execInit("invp_algoconfig", Collections.singletonList("algoconfig"), orgId, userId,
        org, user, registerIds);
  }

  private static void initLevelUpdateScheme(DynamicObject org, DynamicObject user) {
    // requiresNew makes the query schemes and calculation rules commit or roll back together,
    // apart from the caller's transaction. On any failure the handle is marked for rollback and
    // the error is rethrown as a business exception.
    try (TXHandle txHandle = TX.requiresNew()) {
      try {
        Map<String, Long> querySchemeInfo = execQuerySchemeInit("invp_queryschema",
            Collections.singletonList("queryscheme"), org, user);
        execLevelUpdateSchemeInit("invp_calrulecfg",
            Collections.singletonList("levelupdatescheme"), org, user, querySchemeInfo);
      } catch (Exception e) {
        logger.error("快速搭建模型更新水位失败：" + e);
        txHandle.markRollback();
        throw new KDBizException(e.getMessage());
      }
    }
  }


  private static List<Long> execInit(String entity, List<String> sourceNums, long orgId, Long userId,
      DynamicObject org, DynamicObject user, List<Long> registerIds) {
    // Each matched key yields one JSON line, and each line becomes one record.
    List<String> initResources = getInitResources(sourceNums);
    List<Long> result = new ArrayList<>(initResources.size());
    List<DynamicObject> saveData = new ArrayList<>(initResources.size());
    MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
    ORM orm = ORM.create();
    // IDs are generated up front so they can be returned to the caller. dynamicObjectClone uses
    // each one as both id and masterid.
    long[] ids = orm.genLongIds(dt, initResources.size());
    // The control strategy is looked up once per entity and organization and applied to every
    // record.
    String strgy = BaseDataServiceHelper.getBdCtrlStrgy(entity, String.valueOf(orgId));
    for (int i = 0; i < initResources.size(); i++) {
      String resources = initResources.get(i);
      Object[] deserialize = DynamicObjectSerializeUtil.deserialize(resources, dt);
      // A number is requested from the coding rule for each record. An empty result keeps the
      // number cloned from the preset.
      String newNumber = CodeRuleServiceHelper.getNumber(entity, (DynamicObject)deserialize[0], "");
      DynamicObject newData =
          dynamicObjectClone(deserialize[0], dt, org, user, ids[i], strgy, newNumber);
      if ("invp_algoconfig".equals(entity) && registerIds != null) {
        DynamicObjectCollection collection = newData.getDynamicObjectCollection("entryentity");
        for (int j = 0; j < collection.size(); j++) {
          DynamicObject entry = collection.get(j);
          entry.set("algorithm", registerIds.get(j));
          entry.set("algorithm_id", registerIds.get(j));
        }
      }
      saveData.add(newData);
      result.add(ids[i]);
    }
    // When the resource has none of the keys, nothing is saved and an empty list is returned; an
    // algorithm config then gets no register IDs to link.
    if (saveData.isEmpty()) {
      return new ArrayList<>();
    }
    // On failure, every error or validation message goes on its own line after a prefix and the
    // entity's display name, and the whole text is thrown.
    OperationResult operationResult = OperationServiceHelper.executeOperate("save", entity,
        saveData.toArray(new DynamicObject[0]), OperateOption.create());
    if (!operationResult.isSuccess()) {
      StringBuilder tip = new StringBuilder();
      String msg = ResManager.loadKDString("生成的", "InvpInitModelHelper_0",
          "scmc-invp-formplugin");
      tip.append(msg)
          .append(saveData.get(0).getDataEntityType().getDisplayName().getLocaleValue())
          .append(":\r\n");
      for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
        tip.append(info.getMessage()).append("\r\n");
      }
      throw new KDBizException(tip.toString());
    }
    // Registrations and configs are also submitted after saving. A failed submit logs each message
    // and throws the result's summary message.
    if ("invp_algoregister".equals(entity)
        || "invp_algoconfig".equals(entity)) {
      OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entity,
          saveData.toArray(new DynamicObject[0]), OperateOption.create());
      if (!submitResult.isSuccess()) {
        List<IOperateInfo> submitErrInfos = submitResult.getAllErrorOrValidateInfo();
        submitErrInfos.forEach(info -> logger.error(info.getMessage()));
        throw new KDBizException(submitResult.getMessage());
      }
    }
    return result;
  }

  private static Map<String, Long> execQuerySchemeInit(String entity, List<String> sourceNums,
      DynamicObject org, DynamicObject user) {
    List<String> initResources = getInitResources(sourceNums);
    if (initResources.isEmpty()) {
      logger.info("没有获取到预置数据，请检查quickinit-data文件是否存在错误。");
      return new HashMap<>();
    }
    // Only the first matched line is used. It deserializes into an array, and each element becomes
    // one scheme.
    String resources = initResources.get(0);
    Map<String, Long> result = new HashMap<>(initResources.size());
    List<DynamicObject> saveData = new ArrayList<>(initResources.size());
    MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
    ORM orm = ORM.create();
    Object orgId = org.getPkValue();
    Object[] deserializes = DynamicObjectSerializeUtil.deserialize(resources, dt);
    String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entity, String.valueOf(orgId));
    int count = deserializes.length;
    long[] ids = orm.genLongIds(dt, count);
    // Numbers are fetched in one batch. If fewer come back than there are records, the rest get ""
    // and keep their preset number.
    String[] numbers =
        CodeRuleServiceHelper.getBatchNumber(entity, (DynamicObject)deserializes[0], "", count);
    for (int i = 0; i < deserializes.length; i++) {
      String number = numbers.length > 0 && i < numbers.length ? numbers[i] : "";
      DynamicObject newData =
          dynamicObjectClone(deserializes[i], dt, org, user, ids[i], ctrlStrategy, number);
      // Each scheme is keyed by level factor ID, dimension ID and plan type, with a missing
      // reference counting as 0. For example, factor 11, dimension 22 and type "A" give "11-22-A".
      // A later scheme with the same key replaces the earlier one in the map.
      Long levelFactor = getLongPk(newData.getDynamicObject("levelfactor"));
      Long dimension = getLongPk(newData.getDynamicObject("leveldimension"));
      String planType = newData.getString("plantype");
      String key = buildKey(levelFactor, dimension, planType);
      saveData.add(newData);
      result.put(key, ids[i]);
    }
    if (saveData.isEmpty()) {
      return new HashMap<>();
    }
    OperationResult operationResult = OperationServiceHelper.executeOperate("save", entity,
        saveData.toArray(new DynamicObject[0]), OperateOption.create());
    if (!operationResult.isSuccess()) {
      StringBuilder tip = new StringBuilder();
      String msg = ResManager.loadKDString("生成的", "InvpInitModelHelper_0",
          "scmc-invp-formplugin");
      tip.append(msg)
          .append(saveData.get(0).getDataEntityType().getDisplayName().getLocaleValue())
          .append(":\r\n");
      tip.append(InvpLevelUpdateSchemeHelper.parseOperationResultFailInfo(operationResult));
      throw new KDBizException(tip.toString());
    }
    return result;
  }

  /**
   * Needs the key-to-ID map from execQuerySchemeInit, so it must run after the schemes are saved
   * in the same transaction.
   */
  private static void execLevelUpdateSchemeInit(String entity, List<String> sourceNums,
      DynamicObject org, DynamicObject user, Map<String, Long> querySchemeInfo) {
    List<String> initResources = getInitResources(sourceNums);
    if (initResources.isEmpty()) {
      logger.info("没有获取到预置数据，请检查quickinit-data文件是否存在错误。");
      return;
    }
    String resources = initResources.get(0);
    List<DynamicObject> saveData = new ArrayList<>(initResources.size());
    MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
    ORM orm = ORM.create();
    Object orgId = org.getPkValue();
    Object[] deserializes = DynamicObjectSerializeUtil.deserialize(resources, dt);
    String strgy = BaseDataServiceHelper.getBdCtrlStrgy(entity, String.valueOf(orgId));
    int count = deserializes.length;
    long[] ids = orm.genLongIds(dt, count);
    String[] numbers =
        CodeRuleServiceHelper.getBatchNumber(entity, (DynamicObject)deserializes[0], "", count);
    for (int i = 0; i < deserializes.length; i++) {
      String number = numbers.length > 0 && i < numbers.length ? numbers[i] : "";
      DynamicObject newData =
          dynamicObjectClone(deserializes[i], dt, org, user, ids[i], strgy, number);
      Long dimension = getLongPk(newData.getDynamicObject("dimension"));
      String planType = newData.getString("plantype");
      // Only entries with calculation type "B" are linked to a query scheme. The lookup key
      // combines the entry's own level factor with the header's dimension and plan type, so a key
      // with no saved scheme sets the link to null. When the map is empty, the entries keep their
      // cloned values.
      DynamicObjectCollection collection = newData.getDynamicObjectCollection("calcruleentry");
      for (DynamicObject entry : collection) {
        String calType = entry.getString("caltype");
        if ("B".equals(calType)) {
          if (!querySchemeInfo.isEmpty()) {
            Long levelFactor = getLongPk(entry.getDynamicObject("levelfactor"));
            Long id = querySchemeInfo.get(buildKey(levelFactor, dimension, planType));
            entry.set("queryscheme", id);
            entry.set("queryscheme_id", id);
          }
        }
      }
      saveData.add(newData);
    }
    if (!saveData.isEmpty()) {
      OperationResult operationResult = OperationServiceHelper.executeOperate("save", entity,
          saveData.toArray(new DynamicObject[0]), OperateOption.create());
      if (!operationResult.isSuccess()) {
        StringBuilder tip = new StringBuilder();
        String msg = ResManager.loadKDString("生成的", "InvpInitModelHelper_0",
            "scmc-invp-formplugin");
        tip.append(msg)
            .append(saveData.get(0).getDataEntityType().getDisplayName().getLocaleValue())
            .append(":\r\n");
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
          tip.append(info.getMessage()).append("\r\n");
        }
        throw new KDBizException(tip.toString());
      }
    }
  }

  /**
   * 动态对象复制，并设置初始值
   */
  private static DynamicObject dynamicObjectClone(Object srcObj, MainEntityType dt, DynamicObject org,
      DynamicObject user, Long masterId, String ctrlStrategy, String number) {
    DynamicObject newData = (DynamicObject)OrmUtils.clone(srcObj, dt, true, true);
    Long orgId = getLongPk(org);
    Long userId = getLongPk(user);
    Date date = new Date();
    // Both the object field and its _id field are set for the organization and the user, so the
    // reference and the raw ID agree.
    newData.set("masterid", masterId);
    newData.set("org", org);
    newData.set("org_id", orgId);
    newData.set("createorg", org);
    newData.set("createorg_id", orgId);
    newData.set("id", masterId);
    newData.set("createtime", date);
    newData.set("modifytime", date);
    newData.set("creator", user);
    newData.set("creator_id", userId);
    newData.set("modifier", user);
    newData.set("modifier_id", userId);
    newData.set("ctrlstrategy", ctrlStrategy);
    // An empty number leaves the number cloned from the preset.
    if (StringUtils.isNotEmpty(number)) {
      newData.set("number", number);
    }
    return newData;
  }

  private static Long getLongPk(DynamicObject dynamicObject) {
    // A null reference maps to 0, so the parts of buildKey taken from this method are never null.
    if (dynamicObject == null) {
      return 0L;
    }
    return dynamicObject.getLong("id");
  }

  /**
   * 构造层级信息
   */
  private static String buildKey(Long levelFactor, Long dimension, String planType) {
    // Produces "factor-dimension-planType", the shared key that links calculation rules to their
    // query schemes.
    StringBuilder key = new StringBuilder();
    key.append(levelFactor).append("-");
    key.append(dimension).append("-");
    key.append(planType);
    return key.toString();
  }

  /**
   * 获取预置的json数据
   * 
   * @param sourceNums 要获取的数据key （quickinit-data文件中key所在行的下一行为对应的数据）
   * @return 获取到的数据
   */
  private static List<String> getInitResources(List<String> sourceNums) {
    List<String> sources = new ArrayList<>(4);
    // The resource is read from the classpath root. If it is missing, an empty list is returned
    // and the callers save nothing.
    InputStream in = InvpInitModelHelper.class.getResourceAsStream("/quickinit-data");
    if (in == null) {
      return sources;
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
      String line;
      boolean takeNextLine = false;
      // A key line marks the next line as data. That line is taken as is, even if it is blank or
      // is itself a key, and blank lines are skipped only while searching for keys. A key on the
      // last line yields nothing.
      while ((line = reader.readLine()) != null) {
        if (takeNextLine) {
          sources.add(line);
          takeNextLine = false;
          continue;
        }
        if (StringUtils.isBlank(line)) {
          continue;
        }
        if (sourceNums.contains(line)) {
          takeNextLine = true;
        }
      }
    } catch (IOException e) {
      logger.error(InvpInitModelHelper.class.getName() + ":" + e.getMessage());
    } finally {
      // The raw stream is also closed here, and an error on close is only logged.
      try {
        in.close();
      } catch (IOException e) {
        logger.error(InvpInitModelHelper.class.getName() + ":" + e.getMessage());
      }
    }
    return sources;
  }
}
