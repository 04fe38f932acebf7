/*
 * Buffers match-detail entry rows as positional object arrays and batch-inserts them into
 * T_INVP_MATCHDETAIL_ENTRY, and also runs two queries on that table for a given header id. The
 * constructor fixes one ordered list of field descriptors. The name-to-index map, the default row
 * returned by newEntry and the column list of the insert statement all come from that list, so the
 * three share one position order. Callers take a row from newEntry, set values through
 * getFieldIndexMap and pass it to addEntry. They must end with saveEntry, or the last partial
 * batch is never written.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 匹配结果单助手类
 */
public class MatchResultHelper {

    // 字段信息列表
    private List<FieldInfo> fieldInfos = new ArrayList<>();
    // 字段与index映射map
    private Map<String, Integer> fieldIndexMap = new HashMap<>();
    // 单据插入sql
    private String entryInsertSql = "";
    // 待插入的单据明细数据
    private List<Object[]> entryList = new ArrayList<>();
    // 批量插入的批次大小
    private int BATCH_SIZE = 100;

    public MatchResultHelper() {
        this.initData();
    }

    /**
     * 初始化字段信息
     */
    private void initData() {
        // Position in this list is the row index: id is 0, entryid 1, seq 2, and so on through
        // supplybillid at 32, making 33 fields in all. Inserting a field anywhere shifts every
        // later index and the insert column order together.
        fieldInfos.add(new FieldInfo("id", "FID", 0L));
        fieldInfos.add(new FieldInfo("entryid", "FENTRYID", 0L));
        fieldInfos.add(new FieldInfo("seq", "FSEQ", 0));
        fieldInfos.add(new FieldInfo("material", "FMATERIALID", 0L));
        fieldInfos.add(new FieldInfo("demandorg", "FDEMANDORGID", 0L));
        fieldInfos.add(new FieldInfo("billno", "FBILLNO", " "));
        // Date fields default to null, while text fields default to a single space and numeric
        // fields to zero.
        fieldInfos.add(new FieldInfo("demanddate", "FDEMANDDATE", null));
        fieldInfos.add(new FieldInfo("exception", "FEXCEPTION", " "));
        fieldInfos.add(new FieldInfo("exception_tag", "FEXCEPTION_TAG", " "));

        fieldInfos.add(new FieldInfo("supplyorg", "FSUPPLYORGID", 0L));
        fieldInfos.add(new FieldInfo("supplybillno", "FSUPPLYBILLNO", " "));
        fieldInfos.add(new FieldInfo("supplydate", "FSUPPLYDATE", null));
        fieldInfos.add(new FieldInfo("adjustsuggest", "FADJUSTSUGGEST", "A"));
        fieldInfos.add(new FieldInfo("adjustdate", "FADJUSTDATE", null));
        fieldInfos.add(new FieldInfo("warehouse", "FWAREHOUSEID", 0L));
        fieldInfos.add(new FieldInfo("location", "FLOCATIONID", 0L));
        fieldInfos.add(new FieldInfo("dembilltype", "FDEMBILLTYPEID", 0L));
        fieldInfos.add(new FieldInfo("dembillseq", "FDEMBILLSEQ", 0));
        fieldInfos.add(new FieldInfo("baseunit", "FBASEUNITID", 0L));
        fieldInfos.add(new FieldInfo("srcdemandqty", "FSRCDEMANDQTY", BigDecimal.ZERO));
        fieldInfos.add(new FieldInfo("demandqty", "FDEMANDQTY", BigDecimal.ZERO));

        fieldInfos.add(new FieldInfo("supplybilltype", "FSUPPLYBILLTYPEID", 0L));
        fieldInfos.add(new FieldInfo("supplybillseq", "FSUPPLYBILLSEQ", 0));
        fieldInfos.add(new FieldInfo("supinvstatus", "FSUPINVSTATUSID", 0L));
        fieldInfos.add(new FieldInfo("supinvtype", "FSUPINVTYPEID", 0L));
        fieldInfos.add(new FieldInfo("supplyqty", "FSUPPLYQTY", BigDecimal.ZERO));
        fieldInfos.add(new FieldInfo("srcsupplyqty", "FSRCSUPPLYQTY", BigDecimal.ZERO));
        fieldInfos.add(new FieldInfo("adjustqty", "FADJUSTQTY", BigDecimal.ZERO));

        fieldInfos.add(new FieldInfo("exceptionnum", "FEXCEPTIONNUMID", 0L));
        fieldInfos.add(new FieldInfo("demandwarehouse", "FDEMANDWAREHOUSEID", 0L));
        fieldInfos.add(new FieldInfo("invlevel", "FINVLEVELID", 0L));
        fieldInfos.add(new FieldInfo("demandbillid", "FDEMANDBILLID", 0L));
        fieldInfos.add(new FieldInfo("supplybillid", "FSUPPLYBILLID", 0L));


        StringBuilder sql = new StringBuilder("INSERT INTO T_INVP_MATCHDETAIL_ENTRY (");
        StringBuilder prepareParam = new StringBuilder();
        for (int i = 0; i < fieldInfos.size(); i++) {
            FieldInfo fieldInfo = fieldInfos.get(i);
            fieldIndexMap.put(fieldInfo.getFiledName(), i);
            if (i != 0) {
                sql.append(",");
                prepareParam.append(",");
            }
            sql.append(fieldInfo.getDbFieldName());
            prepareParam.append("?");
        }
        // With 33 fields this yields 33 column names and 33 "?" placeholders in the same order, so
        // each row array binds positionally to its column.
        sql.append(") VALUES(").append(prepareParam).append(");");
        entryInsertSql = sql.toString();
    }

    /**
     * The array is buffered by reference, so changing it after the call changes the queued row.
     * Reaching 100 buffered rows writes them in one batch on the scm route and empties the buffer.
     * For example, 250 calls write two batches of 100 and leave 50 waiting for saveEntry.
     */
    public void addEntry(Object[] entry) {
        entryList.add(entry);
        if (entryList.size() >= BATCH_SIZE) {
            DB.executeBatch(DBRoute.of("scm"), entryInsertSql, entryList);
            entryList.clear();
        }
    }

    /**
     * Writes whatever addEntry left below the batch size, and an empty buffer causes no database
     * call.
     */
    public void saveEntry() {
        if (entryList.size() > 0) {
            DB.executeBatch(DBRoute.of("scm"), entryInsertSql, entryList);
            entryList.clear();
        }
    }

    /**
     * 生成一条 明细Entry
     */
    public Object[] newEntry() {
        // Returns a fresh array on each call, filled with each field's default in list order, so
        // unset columns still receive a value.
        return fieldInfos.stream().map(fieldInfo -> fieldInfo.getDefaultValue()).toArray();
    }


    /**
     * Returns the map held by this helper itself, so any change a caller makes to it alters later
     * lookups.
     */
    public Map<String, Integer> getFieldIndexMap() {
        return fieldIndexMap;
    }

    /**
     * 如果匹配结果单下的分录为空,删除该匹配结果单
     */
    public void deleteEmptyMatchResult(Long matchResultId) {
        if (matchResultId == null)
            return;
        // 如果有分录不删
        String dbRouteKey = MetadataServiceHelper.getDataEntityType("invp_match_detail")
                .getDBRouteKey();
        // Reads the entry table on the route registered for invp_match_detail, whereas inserts go
        // to the fixed scm route. One matching row is enough to keep the header.
        String sql = "select top 1 fid from t_invp_matchdetail_entry where fid = ?";
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(dbRouteKey), sql,
                new Object[]{matchResultId})) {

            boolean exists = dataSet.hasNext();
            if (!exists) {
                QFilter filter = new QFilter("id", "=", matchResultId);
                // Deletes only the header record through the service layer, once the query showed
                // it has no entries.
                DeleteServiceHelper.delete("invp_match_detail", filter.toArray());
            }
        }
    }

    public long getMatchResultCount(Long matchResultId) {
        if (matchResultId == null)
            return 0;
        String dbRouteKey = MetadataServiceHelper.getDataEntityType("invp_match_detail")
                .getDBRouteKey();
        String sql = "select count(1) count from t_invp_matchdetail_entry where fid = ?";
        // The lambda returns the row count for the id, or 0 when the result set is empty. A null
        // id skips the query and also returns 0.
        return (Long) DB.query(DBRoute.of(dbRouteKey), sql,
                new Object[]{matchResultId}, (ResultSet resultSet) -> {
                    if (resultSet.next()) {
                        return resultSet.getLong("count");
                    }
                    return 0L;
                });
    }

    /**
     * @Description 字段属性信息 ,记录字段的名称, 保存的数据库字段名称, 默认值
     */
    static class FieldInfo {
        private String filedName;
        private String dbFieldName;
        private Object defaultValue;

        public FieldInfo(String filedName, String dbFieldName, Object defaultValue) {
            this.filedName = filedName;
            this.dbFieldName = dbFieldName;
            this.defaultValue = defaultValue;
        }

        public String getFiledName() {
            return filedName;
        }

        /**
         * The setters change only this descriptor, and the index map and insert SQL built in
         * initData keep the values they had then.
         */
        public void setFiledName(String filedName) {
            this.filedName = filedName;
        }

        public String getDbFieldName() {
            return dbFieldName;
        }

        public void setDbFieldName(String dbFieldName) {
            this.dbFieldName = dbFieldName;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
