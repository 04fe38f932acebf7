/*
 * Holds the working state of one inventory plan calculation run: the scheme, organization, date,
 * lock, cached demand and supply rows, match mappings, plan advice, and warning and audit
 * collections. It is a plain mutable bean: other code fills it through setters and reads it
 * through getters. Each getter returns the stored object itself, not a copy, so a change made to a
 * returned map, set or counter is seen by every later reader of the same context. auditAdviseIds,
 * invLevelMap, warnKeySet, matchEntrySeq and matchResultHelper start non-null; every other
 * reference field stays null until its setter runs.
 */
package kd.scmc.invp.business.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.scmc.invp.common.helper.MatchResultHelper;

/**
 * 库存计划计算上下文
 */
public class InvPlanContext implements Serializable {
    // 计划方案
    private InvPlanScheme scheme;
    // 计划组织
    private Long planOrg;
    // 计划日期
    private Date planDate;
    // 计算编号
    private String calcNum;
    // 匹配明细标识
    private Long matchDetailId;
    // 计划锁
    private DLock lock;
    // 方案ID
    private Long schemeId;
    // 计划日历
    private PlanCalendar planCalendar;
    // 供给单据缓存（根据供给匹配值进行缓存，组成匹配项）
    private Map<String, List<Object[]>> supplyBillMap;
    // 需求单据缓存（根据需求匹配值进行缓存，组成匹配项）
    private Map<String, List<Object[]>> demandBillMap;
    // 需求字段索引集合
    private Map<String, Integer> demandFieldIndexMap;
    // 供给字段索引集合
    private Map<String, Integer> supplyFieldIndexMap;
    // 需求字段集合
    private List<String> demandFields;
    // 供给字段集合
    private List<String> supplyFields;
    // 需求单据和匹配项映射
    private Map<String, String> demand2MatchMap;
    // 供给单据和匹配项映射
    private Map<String, String> supply2MatchMap;
    // 计划建议集合
    private Map<String, DynamicObject> planAdviseMap;
    // 需审核的建议
    private Set<Object> auditAdviseIds = new HashSet<>();
    // 计算范围
    private Map<String, Map<String, Object>> calRange;
    // 匹配序号
    private AtomicInteger matchEntrySeq = new AtomicInteger(1);
    // 库存级别
    private Map<Long, DynamicObject> invLevelMap = new HashMap<>();
    // 是否批量执行
    private Boolean batchCal;
    // 日志id
    private Long logId;

    // 行序号映射
    private Map<String, Integer> matchEntryIndexMap;
    // 匹配结果集
    private MatchResultHelper matchResultHelper = new MatchResultHelper();
    // 告警标识集合
    private Set<String> warnKeySet = new HashSet<>();
    // 调试模式
    private boolean debugMode = false;

    public InvPlanScheme getScheme() {
        return scheme;
    }

    public void setScheme(InvPlanScheme scheme) {
        this.scheme = scheme;
    }

    public Long getPlanOrg() {
        return planOrg;
    }

    public void setPlanOrg(Long planOrg) {
        this.planOrg = planOrg;
    }

    public String getCalcNum() {
        return calcNum;
    }

    public void setCalcNum(String calcNum) {
        this.calcNum = calcNum;
    }

    public Long getMatchDetailId() {
        return matchDetailId;
    }

    public void setMatchDetailId(Long matchDetailId) {
        this.matchDetailId = matchDetailId;
    }

    public DLock getLock() {
        return lock;
    }

    /**
     * The context only stores the lock reference; nothing here acquires or releases it.
     */
    public void setLock(DLock lock) {
        this.lock = lock;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Date getPlanDate() {
        return planDate;
    }

    public void setPlanDate(Date planDate) {
        this.planDate = planDate;
    }

    public PlanCalendar getPlanCalendar() {
        return planCalendar;
    }

    /**
     * The parameter is named orgCalendar but is stored as the plan calendar; there is no separate
     * organization calendar field.
     */
    public void setPlanCalendar(PlanCalendar orgCalendar) {
        this.planCalendar = orgCalendar;
    }

    /**
     * Null until setSupplyBillMap runs; the live map is returned, so rows a caller adds go
     * straight into the context's cache.
     */
    public Map<String, List<Object[]>> getSupplyBillMap() {
        return supplyBillMap;
    }

    public void setSupplyBillMap(Map<String, List<Object[]>> supplyBillMap) {
        this.supplyBillMap = supplyBillMap;
    }

    /**
     * Null until setDemandBillMap runs; as with the supply cache, callers mutate the shared map
     * instance.
     */
    public Map<String, List<Object[]>> getDemandBillMap() {
        return demandBillMap;
    }

    public void setDemandBillMap(Map<String, List<Object[]>> demandBillMap) {
        this.demandBillMap = demandBillMap;
    }

    public Map<String, String> getDemand2MatchMap() {
        return demand2MatchMap;
    }

    public void setDemand2MatchMap(Map<String, String> demand2MatchMap) {
        this.demand2MatchMap = demand2MatchMap;
    }

    public Map<String, String> getSupply2MatchMap() {
        return supply2MatchMap;
    }

    public void setSupply2MatchMap(Map<String, String> supply2MatchMap) {
        this.supply2MatchMap = supply2MatchMap;
    }

    public Map<String, DynamicObject> getPlanAdviseMap() {
        return planAdviseMap;
    }

    public void setPlanAdviseMap(Map<String, DynamicObject> planAdviseMap) {
        this.planAdviseMap = planAdviseMap;
    }

    /**
     * Starts as an empty HashSet, so callers can add advice ids without a null check unless
     * setAuditAdviseIds has replaced it; a Set keeps a repeated id only once.
     */
    public Set<Object> getAuditAdviseIds() {
        return auditAdviseIds;
    }

    /**
     * Replaces the whole set, dropping any ids collected so far; passing null makes later adds
     * through getAuditAdviseIds fail.
     */
    public void setAuditAdviseIds(Set<Object> auditAdviseIds) {
        this.auditAdviseIds = auditAdviseIds;
    }

    public Map<String, Integer> getDemandFieldIndexMap() {
        return demandFieldIndexMap;
    }

    public void setDemandFieldIndexMap(Map<String, Integer> demandFieldIndexMap) {
        this.demandFieldIndexMap = demandFieldIndexMap;
    }

    public Map<String, Integer> getSupplyFieldIndexMap() {
        return supplyFieldIndexMap;
    }

    public void setSupplyFieldIndexMap(Map<String, Integer> supplyFieldIndexMap) {
        this.supplyFieldIndexMap = supplyFieldIndexMap;
    }

    public List<String> getDemandFields() {
        return demandFields;
    }

    public void setDemandFields(List<String> demandFields) {
        this.demandFields = demandFields;
    }

    public List<String> getSupplyFields() {
        return supplyFields;
    }

    public void setSupplyFields(List<String> supplyFields) {
        this.supplyFields = supplyFields;
    }

    public Map<String, Map<String, Object>> getCalRange() {
        return calRange;
    }

    public void setCalRange(Map<String, Map<String, Object>> calRange) {
        this.calRange = calRange;
    }

    /**
     * There is no setter, so one counter lives for the whole context and starts at 1;
     * getAndIncrement calls return 1, 2, 3 in turn, and AtomicInteger keeps them unique even when
     * several threads share the context.
     */
    public AtomicInteger getMatchEntrySeq() {
        return matchEntrySeq;
    }

    /**
     * Starts as an empty HashMap keyed by Long, so lookups before any setter return null rather
     * than throwing.
     */
    public Map<Long, DynamicObject> getInvLevelMap() {
        return invLevelMap;
    }

    public void setInvLevelMap(Map<Long, DynamicObject> invLevelMap) {
        this.invLevelMap = invLevelMap;
    }

    /**
     * Boxed Boolean that is null until set; unboxing it directly in a condition would throw
     * NullPointerException.
     */
    public Boolean getBatchCal() {
        return batchCal;
    }

    public void setBatchCal(Boolean batchCal) {
        this.batchCal = batchCal;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    /**
     * Null until setMatchEntryIndexMap runs; unlike the matchEntrySeq counter it has no default
     * instance.
     */
    public Map<String, Integer> getMatchEntryIndexMap() {
        return matchEntryIndexMap;
    }

    public void setMatchEntryIndexMap(Map<String, Integer> matchEntryIndexMap) {
        this.matchEntryIndexMap = matchEntryIndexMap;
    }

    /**
     * No setter: the helper is created with the context, so every caller of the same context
     * shares one instance.
     */
    public MatchResultHelper getMatchResultHelper() {
        return matchResultHelper;
    }

    /**
     * Primitive flag, false unless setDebugMode(true) has been called.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * No setter; callers add keys to this initially empty HashSet directly, and adding the same
     * key twice leaves a single entry.
     */
    public Set<String> getWarnKeySet() {
        return warnKeySet;
    }
}
