/*
 * Turns a stored plan scheme DynamicObject into typed settings for the plan calculation. The
 * constructor hands everything to init. init copies header fields and wraps sub-objects in model
 * and config classes. It then walks each entry collection to build the organization supply policy
 * map, the enabled demand and supply sources, the per-entity adjustment windows, the merge fields,
 * the automatic output parameters and the warning configs. The class has no setters, but getters
 * return the built collections themselves, so callers can still mutate them. getDemandOrgFilter
 * and getDemandOrgIds both read the key set of the supply policy map.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.ModelFilterHelper;

/**
 * 库存计划方案
 */
public class InvPlanScheme {
    // 编码
    private String number;
    // 名称
    private String name;
    // 主计划类型
    private String mainPlanType;
    // 库存级别维度
    private InvLevelDimension dimension;
    // 计划展望期
    private Integer planOutLook;
    // 组织
    private List<Long> bosOrg;
    // 计划员
    private List<Long> planner;
    // 计划组
    private List<Long> planGroup;
    // 库存级别过滤条件
    private String invLevelFilterJson;
    // 组织供给策略
    private Map<Long, InvSupplyPolicy> supplyPolicyMap;
    // 需求模型
    private DemandModel demandModel;
    // 需求到供给匹配规则
    private MatchMappingConfig demand2SupplyMatchCof;
    // 需求到库存级别匹配规则
    private MatchMappingConfig demand2LevelMatchCof;
    // 需求数据来源
    private List<String> demandDsList;
    // 需求数据过期天数
    private Integer demandOutOfDate;
    // 需求单据排序
    private String[] demandOrder;
    // 供给模型
    private SupplyModel supplyModel;
    // 供给数据过期天数
    private Integer supplyOutOfDate;
    // 供给数据来源
    private List<String> supplyDsList;
    // 是否自动审核计划建议
    private Boolean autoAudit;
    // 是否提前期优先
    private Boolean leadTimeLackAsc;
    // 是否需要更新库存级别
    private boolean updateLevel = false;
    // 库存级别更新方案
    private DynamicObject levelUpdateScheme;
    // 合并单据字段
    private List<String> mergeBillFields;
    // 允许提前期
    private Map<String, Integer> allowLeadTime;
    // 允许延后期
    private Map<String, Integer> allowDelayTime;
    // 调整策略
    private Map<String, String> adjustPolicyMap;
    // 输出单据参数
    private List<OutPutParam> outPutParams;
    // 告警配置
    private List<WarnConfig> warnConfigs;


    /**
     * All reading happens in init; a null argument throws NullPointerException on the first
     * getString call.
     */
    public InvPlanScheme(DynamicObject invPlanScheme) {
        init(invPlanScheme);
    }

    private void init(DynamicObject invPlanScheme) {
        this.number = invPlanScheme.getString("number");
        this.name = invPlanScheme.getString("name");
        this.demandOrder = getDemandOrder(invPlanScheme);
        this.mainPlanType = invPlanScheme.getString("mainplantype");
        this.dimension = new InvLevelDimension(invPlanScheme.getDynamicObject("dimension"));
        this.planOutLook = invPlanScheme.getInt("planoutlook");
        this.updateLevel = invPlanScheme.getBoolean("updatelevel");
        // levelUpdateScheme is read only when updatelevel is true; otherwise it stays null.
        if (updateLevel) {
            this.levelUpdateScheme = invPlanScheme.getDynamicObject("calcrule");
        }
        this.bosOrg = ModelFilterHelper.getMulSelectBaseDataId(invPlanScheme.getDynamicObjectCollection("bosorg"));
        this.planner = ModelFilterHelper.getMulSelectBaseDataId(invPlanScheme.getDynamicObjectCollection("planner"));
        this.planGroup = ModelFilterHelper.getMulSelectBaseDataId(invPlanScheme.getDynamicObjectCollection("plangroup"));
        this.invLevelFilterJson = invPlanScheme.getString("invlevelfilter_tag");
        supplyPolicyMap = new HashMap<>();
        DynamicObjectCollection orgParamEntries = invPlanScheme.getDynamicObjectCollection("orgparamentry");
        // Keyed by demand organization id, so if two entries name the same organization, the later
        // entry's policy overwrites the earlier one.
        for (DynamicObject orgParamEntry : orgParamEntries) {
            supplyPolicyMap.put(orgParamEntry.getDynamicObject("entrydemandorg").getLong("id"), new InvSupplyPolicy(orgParamEntry.getDynamicObject("entrysupplypolicy")));
        }
        // 需求模型
        this.demandModel = new DemandModel(invPlanScheme.getDynamicObject("demandmodel"));
        // 供需匹配设置
        this.demand2SupplyMatchCof = new MatchMappingConfig(invPlanScheme.getDynamicObject("suptodemmapping"));
        this.demand2LevelMatchCof = new MatchMappingConfig(invPlanScheme.getDynamicObject("demtolevelmapping"));
        // 需求数据过期
        this.demandOutOfDate = invPlanScheme.getInt("demdelayday");
        // An outofdate flag of 1 replaces the configured day count with -1; for example,
        // demdelayday 30 with outofdate 1 leaves demandOutOfDate at -1.
        if (1 == invPlanScheme.getInt("outofdate")) {
            this.demandOutOfDate = -1;
        }
        this.demandDsList = new ArrayList<>();
        DynamicObjectCollection demandParamEntries = invPlanScheme.getDynamicObjectCollection("demandparamentry");
        for (DynamicObject demandParamEntry : demandParamEntries) {
            // Only entries flagged indemcal contribute a source id, and the list keeps entry
            // order.
            if (demandParamEntry.getBoolean("indemcal")) {
                demandDsList.add(demandParamEntry.getDynamicObject("demandsrc").getString("id"));
            }
        }

        this.supplyModel = new SupplyModel(invPlanScheme.getDynamicObject("supplymodel"));
        // 供给数据过期
        this.supplyOutOfDate = invPlanScheme.getInt("supdelayday");
        // Same rule as the demand side: an scoutofdate flag of 1 forces -1 whatever supdelayday
        // holds.
        if (1 == invPlanScheme.getInt("scoutofdate")) {
            this.supplyOutOfDate = -1;
        }
        this.supplyDsList = new ArrayList<>();
        DynamicObjectCollection supplyParamEntries = invPlanScheme.getDynamicObjectCollection("supparamentry");
        for (DynamicObject supplyParamEntry : supplyParamEntries) {
            // Only entries flagged insupcal contribute a supply source id, in entry order.
            if (supplyParamEntry.getBoolean("insupcal")) {
                supplyDsList.add(supplyParamEntry.getDynamicObject("supplydatasrc").getString("id"));
            }
        }
        allowLeadTime = new HashMap<>(8);
        allowDelayTime = new HashMap<>(8);
        adjustPolicyMap = new HashMap<>();
        DynamicObjectCollection supAdjustEntries = invPlanScheme.getDynamicObjectCollection("supadjustentry");
        // All three maps share the entity type id as key; a repeated entity type overwrites the
        // earlier entry's strategy, lead time and delay time together.
        for (DynamicObject supAdjustEntry : supAdjustEntries) {
            String entityType = supAdjustEntry.getDynamicObject("entitytype").getString("id");
            adjustPolicyMap.put(entityType, supAdjustEntry.getString("adjuststrategy"));
            allowLeadTime.put(entityType, supAdjustEntry.getInt("supallowleadtime"));
            allowDelayTime.put(entityType, supAdjustEntry.getInt("supallowdelaytime"));
        }
        // Written after the loop, so im_inv_realbalance always maps to "C", even if an entry
        // configured another strategy for it; it has lead and delay values only if an entry listed
        // it.
        adjustPolicyMap.put("im_inv_realbalance", "C");
        this.autoAudit = invPlanScheme.getBoolean("autoauditplanadv");
        // 是否按提前期优先
        this.leadTimeLackAsc = invPlanScheme.getBoolean("leadtimelackasc");
        mergeBillFields = new ArrayList<>();
        DynamicObjectCollection mergeBillEntries = invPlanScheme.getDynamicObjectCollection("outputresentry");
        for (DynamicObject mergeBillEntry : mergeBillEntries) {
            mergeBillFields.add(mergeBillEntry.getString("uniocolsign"));
        }
        // 输出单据
        this.outPutParams = new ArrayList<>();
        DynamicObjectCollection outPutEntries = invPlanScheme.getDynamicObjectCollection("outputparamentry");
        for (DynamicObject outPutEntry : outPutEntries) {
            // Entries without autoput are skipped, so every stored OutPutParam carries autoPut
            // true.
            boolean autoPut = outPutEntry.getBoolean("autoput");
            if (autoPut) {
                String targetEntityNum = outPutEntry.getDynamicObject("targetputbill").getString("number");
                String filterJson = outPutEntry.getString("filtervalue");
                String botpId = outPutEntry.getDynamicObject("autoputbotp").getString("id");
                String targetStatus = outPutEntry.getString("targetbillstatus");
                outPutParams.add(new OutPutParam(autoPut, targetEntityNum, filterJson, botpId, targetStatus));
            }
        }
        // 告警配置
        DynamicObjectCollection warnParamEntries = invPlanScheme.getDynamicObjectCollection("warnparamentry");
        warnConfigs = new ArrayList<>(warnParamEntries.size());
        // With no warning entries, warnConfigs stays an empty list and the factor helper is never
        // called.
        if (!warnParamEntries.isEmpty()) {
            // The first pass gathers the distinct factor ids so that all field names are fetched
            // in one helper call before the second pass builds the configs.
            Set<Long> levelFactorIdSet = new HashSet<>(warnParamEntries.size());
            for (DynamicObject warnParamEntry : warnParamEntries) {
                levelFactorIdSet.add(warnParamEntry.getDynamicObject("levelfactor").getLong("id"));
            }
            // Uses mainPlanType, which init assigned earlier; moving this block above that
            // assignment would pass null.
            Map<Long, String> fieldMap = InvpLevelFactorHelper.getFieldMap(levelFactorIdSet, mainPlanType);

            for (DynamicObject warnParamEntry : warnParamEntries) {
                DynamicObject factor = warnParamEntry.getDynamicObject("levelfactor");
                // Map.get returns null for an id the helper did not map, and that null becomes the
                // WarnConfig's field.
                String factorField = fieldMap.get(factor.getLong("id"));
                String factorName = factor.getString("name");
                String warnCondition = warnParamEntry.getString("warncondition");
                DynamicObjectCollection users = warnParamEntry.getDynamicObjectCollection("receiveuser");
                // Receiver ids are collected into a Set, so a user listed twice in one entry is
                // stored once.
                Set<Long> receiveUserIds = users.stream().map(user -> user.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                warnConfigs.add(new WarnConfig(factorField, factorName, warnCondition, receiveUserIds));
            }
        }
    }

    /**
     * Also called by init to fill demandOrder. Each priority entry becomes "field direction"; for
     * example, demcolsign "date" with demsorttype "asc" gives "date asc". billid and billentryid
     * are then always appended as the final keys, so two entries yield four elements, and no
     * entries yield just those two.
     */
    public String[] getDemandOrder(DynamicObject invPlanScheme) {
        DynamicObjectCollection demandOrderCol = invPlanScheme.getDynamicObjectCollection("demprientry");
        List<String> orderList = new ArrayList<>();
        // 添加用户自己设置的排序
        for (DynamicObject demandOrderEntry : demandOrderCol) {
            String demandOrderField = demandOrderEntry.getString("demcolsign");
            String demandOrderType = demandOrderEntry.getString("demsorttype");
            orderList.add(demandOrderField + " " + demandOrderType);
        }
        // 添加单据id排序
        orderList.add("billid");
        // 添加分录id排序
        orderList.add("billentryid");
        return orderList.toArray(new String[0]);
    }

    /**
     * Returns null when orgField is null or empty. Otherwise it builds an "in" filter over the
     * demand organization ids; with no org entries, that set is empty.
     */
    public QFilter getDemandOrgFilter(String orgField) {
        return StringUtils.isEmpty(orgField) ? null : new QFilter(orgField, "in", supplyPolicyMap.keySet());
    }

    /**
     * Returns the HashMap's key set view, so removing an id through it also removes that
     * organization's supply policy.
     */
    public Set<Long> getDemandOrgIds() {
        return supplyPolicyMap.keySet();
    }

    public Integer getPlanOutLook() {
        return planOutLook;
    }

    public DemandModel getDemandModel() {
        return demandModel;
    }

    public List<String> getDemandDsList() {
        return demandDsList;
    }

    public Map<Long, InvSupplyPolicy> getSupplyPolicyMap() {
        return supplyPolicyMap;
    }

    /**
     * -1 when the scheme's outofdate flag was 1; otherwise the configured day count.
     */
    public Integer getDemandOutOfDate() {
        return demandOutOfDate;
    }

    /**
     * Returns the array built at construction, not a copy; writing into it changes the order seen
     * by later callers.
     */
    public String[] getDemandOrder() {
        return demandOrder;
    }

    public SupplyModel getSupplyModel() {
        return supplyModel;
    }

    public Integer getSupplyOutOfDate() {
        return supplyOutOfDate;
    }

    public List<String> getSupplyDsList() {
        return supplyDsList;
    }

    public Boolean getAutoAudit() {
        return autoAudit;
    }

    public List<String> getMergeBillFields() {
        return mergeBillFields;
    }

    public Map<String, Integer> getAllowLeadTime() {
        return allowLeadTime;
    }

    public Map<String, Integer> getAllowDelayTime() {
        return allowDelayTime;
    }

    public Map<String, String> getAdjustPolicyMap() {
        return adjustPolicyMap;
    }

    public List<OutPutParam> getOutPutParams() {
        return outPutParams;
    }

    public MatchMappingConfig getDemand2SupplyMatchCof() {
        return demand2SupplyMatchCof;
    }

    public MatchMappingConfig getDemand2LevelMatchCof() {
        return demand2LevelMatchCof;
    }

    public Boolean getLeadTimeLackAsc() {
        return leadTimeLackAsc;
    }

    public String getMainPlanType() {
        return mainPlanType;
    }

    public InvLevelDimension getDimension() {
        return dimension;
    }

    public List<Long> getPlanner() {
        return planner;
    }

    public List<Long> getPlanGroup() {
        return planGroup;
    }

    public String getInvLevelFilterJson() {
        return invLevelFilterJson;
    }

    public List<WarnConfig> getWarnConfigs() {
        return warnConfigs;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isUpdateLevel() {
        return updateLevel;
    }

    /**
     * Null whenever isUpdateLevel() is false, because init reads calcrule only in that case.
     */
    public DynamicObject getLevelUpdateScheme() {
        return levelUpdateScheme;
    }

    public List<Long> getBosOrg() {
        return bosOrg;
    }
}
