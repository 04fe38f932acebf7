/*
 * Builds the query filters and field mappings used to pick inventory levels (invp_invlevel) and
 * the source-document rows that match them, then loads those rows. Levels are selected by
 * getInvLevelIds and read back column by column, per dimension, by getDimensionMap.
 * buildModelDimensionQFilter turns a map of dimension values into a bracketed filter over a source
 * entity, using a target-to-source field map such as those from buildCommonFieldMap.
 * buildSrcDataFilter and buildSelectFields produce per-entity filters and select lists keyed by
 * entity number, which loadDataSet and loadUnionDataSet consume. Referenced objects are reloaded
 * in full through loadFullDym before their nested fields are read, and no state is kept between
 * calls.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ModelFilterHelper {


    /**
     * Combines all scheme conditions into one AND-ed filter on invp_invlevel and returns the ids
     * of matching enabled levels in the order the query yields them.
     */
    public static List<Object> getInvLevelIds(DynamicObject dacSchemeDym){

        Object createOrg = dacSchemeDym.getDynamicObject("createorg").getPkValue();
        String planType = dacSchemeDym.getString("mainplantype");
        DynamicObject dimension = loadFullDym(dacSchemeDym.getDynamicObject("dimension"));

        DynamicObjectCollection bosOrgCollection = dacSchemeDym.getDynamicObjectCollection("bosorg");
        List<Long> planner = getMulSelectBaseDataId(dacSchemeDym.getDynamicObjectCollection("planner"));
        List<Long> planGrp = getMulSelectBaseDataId(dacSchemeDym.getDynamicObjectCollection("plangroup"));
        Set<Object> orgs = new HashSet<>(bosOrgCollection.size()*2);

        // Each business-org entry is a multi-select row whose base-data id is read through the
        // fbasedataid.id path; the set drops repeated orgs.
        bosOrgCollection.forEach(org->orgs.add(org.getLong("fbasedataid.id")));

        QFilter filter = new QFilter("mainplantype","=",planType);
        filter.and("dimension","=",dimension.getPkValue());
        filter.and("bos_org","in",orgs);
        filter.and("createorg","=",createOrg);

        // An empty planner or plan-group selection adds no condition, so it means any planner or
        // group rather than none.
        if (planner.size()>0)  filter.and("planner","in",planner);
        if (planGrp.size()>0)  filter.and("plangroup","in",planGrp);

        //高级设置
        String filterJson = dacSchemeDym.getString("selectrulejson_tag");
        // The advanced JSON is a FilterCondition built against invp_invlevel metadata and ANDed
        // on; a blank value adds nothing.
        if (!StringUtils.isBlank(filterJson)){
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            filter.and(filterBuilder.getQFilter());
        }
        filter.and("enable","=","1");

        List<Object> invLevelIds = new ArrayList<>(64);
        // Only the id column is read, and try-with-resources closes the DataSet even when reading
        // fails.
        try (DataSet invLevelData = QueryServiceHelper.queryDataSet(ModelFilterHelper.class.getName(), "invp_invlevel", "id",
                filter.toArray(), null)) {
            while (invLevelData.hasNext()){
                Row row = invLevelData.next();
                Long levelId = row.getLong("id");

                invLevelIds.add(levelId);
            }
        }

        return invLevelIds;
    }

    /**
     * Returns one map per listed level, holding that level's value for every dimension key plus
     * its id under "invlevelid"; for entry rows with keys k1 and k2 the select list is "id,k1,k2"
     * and each map has three entries.
     */
    static List<Map<String,Object>> getDimensionMap(DynamicObject dacSchemeDym, List<Object> invLevelList){

        List<Map<String,Object>> mapList = new ArrayList<>(5);
        DynamicObject dimension =loadFullDym(dacSchemeDym.getDynamicObject("dimension"));

        DynamicObjectCollection dimensions = dimension.getDynamicObjectCollection("entryentity");

        Set<String> dimensionKeys = new HashSet<>(invLevelList.size()*2);

        // Keys are the association object numbers of the dimension's entry rows; the set makes a
        // key repeated across rows selected only once.
        for (DynamicObject row : dimensions){
            String entityKey = row.getString("associationobject.number");
            dimensionKeys.add(entityKey);
        }

        StringBuilder builder = new StringBuilder("id");
        String selectFields = String.join(",", dimensionKeys);
        builder.append(",").append(selectFields);

        QFilter filter = new QFilter("id","in",invLevelList);

        try (DataSet invLevelData = QueryServiceHelper.queryDataSet(ModelFilterHelper.class.getName(),
                "invp_invlevel",
                builder.toString(),
                filter.toArray(),null)) {

            while (invLevelData.hasNext()){
                Row row = invLevelData.next();

                Map<String,Object> map = new HashMap<>(4);

                for (String dimensionKey : dimensionKeys) {
                    map.put(dimensionKey,row.get(dimensionKey));
                }

                map.put("invlevelid",row.get("id"));

                mapList.add(map);
            }
        }

        return mapList;
    }

    /**
     * Builds one condition per match entry row and joins them as text with each row's brackets and
     * logic operator, then parses the whole string with QFilter.of. Match type "A" gives an
     * equality test; any other type expands the value through the row's match group.
     */
    public static QFilter buildModelDimensionQFilter(DynamicObject dimensionMatchDym,
                                                      Map<String, Object> dimensionValMap,
                                                      BidiMap<String, String> fieldMap){

        StringBuilder stringBuilder = new StringBuilder();

        String sourceEntity = dimensionMatchDym.getString("srcentity.number");

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourceEntity);
        DynamicObjectCollection rows = dimensionMatchDym.getDynamicObjectCollection("matchentry");
        String logic = "";
        for (DynamicObject row : rows) {
            String targetField = row.getString("tgtmatchfieldkey");
            String sourceField = row.getString("srcmatchfieldkey");

            // The source match field must resolve to a base-data property; its property name, not
            // the match field key, is the key looked up in dimensionValMap.
            BasedataProp property = (BasedataProp) RowDataModel.findProperty(entityType, sourceField);

            String fieldName = property.getName();
            // fieldMap is keyed by target field and yields the source-side field name that the
            // condition is written against.
            String srcFieldName = fieldMap.get(targetField);

            String matchtype = row.getString("matchtype");
            Object matchVal = dimensionValMap.get(fieldName);

            String leftBracket   = row.getString("leftbracket");
            String rightBracket  = row.getString("rightbracket");

            QFilter qFilter;
            if ("A".equals(matchtype)){
                //全匹配
                qFilter = new QFilter(srcFieldName,"=",matchVal);
            }else {
                //匹配组
                DynamicObject matchGroup = row.getDynamicObject("matchgroup");
                String groupObjNumber = matchGroup.getString("groupobj.number");
                // When the property's base entity is the group entity itself, the value is a group
                // to expand into data ids; otherwise the value is a data id whose groups are
                // looked up.
                if (property.getBaseEntityId().equals(groupObjNumber)) {
                    //维度字段对应的基础资料 和 分组实体一致，表示分组元素到数据  分组对应的实体对应到源单某个基础资料字段，如 物料，则表示物料分组对应到源单的基础资料
                    qFilter =  buildQFilterWithGroup2Data(matchGroup, srcFieldName, matchVal);
                }else {
                    /**
                     * 分组对应的实体，对不源单据上的某个字段 比如仓库分组注册成功企业，则源单上选择的是具体仓库
                     * 先从仓库分组根据仓库拿到所属的分组企业，再根据分组企业去匹配单据的仓库
                     */
                    qFilter = buildQFilterWithData2Group(matchGroup, srcFieldName, matchVal);
                }
            }

            // A row's logic operator is written before the next row, so it joins that row to the
            // following one and the last row's operator is never used; rows A (and), B (or) give
            // "lbA A rbA and lbB B rbB".
            if (stringBuilder.length() != 0){
                stringBuilder.append(logic);
            }
            logic = row.getString("logic");

            stringBuilder.append(leftBracket);

            // The placeholder keeps brackets and operators valid; under an OR it only removes this
            // row's branch.
            if (null == qFilter){
                //无法构建过滤条件时，返回不符合的数据
                qFilter = new QFilter("1","=",2);
            }

            // Spaces around each condition keep it a separate token from the brackets and
            // operators in the text given to QFilter.of.
            stringBuilder.append(StringUtils.wrap(qFilter.toString()," "));
            stringBuilder.append(rightBracket);
        }

        return QFilter.of(stringBuilder.toString());
    }

    /**
     * Calls the remote DataGroupService getGroupIds with the data entity, the single value and the
     * group entity, then filters srcField to the group ids returned for matchVal. A null group or
     * value returns null, which buildModelDimensionQFilter turns into 1=2.
     */
    public static QFilter buildQFilterWithData2Group(DynamicObject groupEntity,String srcField,Object matchVal){
        if (null == groupEntity || null == matchVal){
            return null;
        }

        String groupType = (String) groupEntity.getDynamicObject("groupobj").getPkValue();
        String dataType = (String) groupEntity.getDynamicObject("dataobj").getPkValue();

        Map<Long,List<Long>> groupMap = (Map)  DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "DataGroupService", "getGroupIds", new Object[]{dataType, Collections.singleton(matchVal), groupType});

        return new QFilter(srcField,"in",groupMap.get(matchVal));
    }

    /**
     * Finds the data ids belonging to group matchVal and returns srcField in those ids, or null
     * when none are found or an input is null.
     */
    public static QFilter buildQFilterWithGroup2Data(DynamicObject groupEntity,String srcField,Object matchVal){
        if (null == groupEntity || null == matchVal){
            return null;
        }

        groupEntity = loadFullDym(groupEntity);

        String type = groupEntity.getString("relationtype");
        // With relation type "in" the data entity carries the group key column itself, so its ids
        // are read directly; e.g. data rows 10 and 11 with groupkey 5 give srcField in (10,11) for
        // value 5.
        if ("in".equals(type)) {
            String dataEntity = groupEntity.getString("dataobj.number");
            String groupkey = groupEntity.getString("groupkey");

            DynamicObjectCollection collection = QueryServiceHelper.query(dataEntity,
                    "id",
                    new QFilter(groupkey, "=", matchVal).toArray());

            List<Object> ids = collection.stream()
                    .map(item -> item.get("id"))
                    .collect(Collectors.toList());

            if (!ids.isEmpty()) {
                return new QFilter(srcField,"in",ids);
            }
        }else {
            // Otherwise a separate relation entity links data and group, and its datakey column
            // holds the data ids of rows whose groupkey equals matchVal.
            String relationEntity = groupEntity.getString("relationobj.number");
            String datakey = groupEntity.getString("datakey");
            String groupkey = groupEntity.getString("groupkey");

            DynamicObjectCollection collection = QueryServiceHelper.query(relationEntity,
                    datakey,
                    new QFilter(groupkey, "=", matchVal).toArray());

            List<Object> ids = collection.stream()
                    .map(item -> item.get(datakey))
                    .collect(Collectors.toList());
            if (!ids.isEmpty()) {
                return new QFilter(srcField,"in",ids);
            }
        }
        return null;
    }


    /**
     * Joins the filters left to right with AND or OR, so [a,b,c] gives a AND b AND c; a null or
     * empty list returns null. The result is built from copies of the entries, not the entries
     * themselves.
     */
    public static QFilter joinFilter(List<QFilter> filterList,boolean isAnd) {
        if (CollectionUtils.isEmpty(filterList)) {
            return null;
        }

        QFilter qFilter = filterList.get(0).copy();
        for (int i = 1; i < filterList.size(); i++) {
            if (isAnd) {
                qFilter.and(filterList.get(i).copy());
            } else {
                qFilter.or(filterList.get(i).copy());
            }
        }
        return qFilter;
    }

    /**
     * Maps each source entity number to its filter from the entry rows; a blank filter gives 1=1,
     * which matches every row, and a repeated entity number keeps the last row's filter.
     */
    public static Map<String, QFilter> buildSrcDataFilter(DynamicObject cfgDym){

        Map<String, QFilter> map = new HashMap<>(4);

        DynamicObjectCollection rows = cfgDym.getDynamicObjectCollection("entryentityds");

        for (DynamicObject row : rows) {
            String entityKey = row.getDynamicObject("srcbillds").getString("number");

            QFilter filter;
            String filterJson = row.getString("filtervalueds");
            if (StringUtils.isBlank(filterJson)){
                filter = new QFilter("1","=",1);
            }else {
                FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
                FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityKey), condition);
                filterBuilder.buildFilter();
                filter = filterBuilder.getQFilter();
            }

            map.put(entityKey,filter);
        }
        return map;
    }

    /**
     * Builds one comma-separated select list per source entity, aliasing every column to its
     * target name, e.g. "material.id as material". Formula mappings are used only when the
     * expression is a dotted path or equals the entity number; other formulas add no column.
     */
    public static Map<String, String> buildSelectFields(DynamicObject cfgDym){
        Map<String, String> map = new HashMap<>(4);

        DynamicObjectCollection rows = cfgDym.getDynamicObjectCollection("entryentityds");
        for (DynamicObject row : rows) {
            String entityKey = row.getDynamicObject("srcbillds").getString("number");
            DynamicObject fieldMappingDym = ModelFilterHelper.loadFullDym(row.getDynamicObject("billfieldmap"));
            DynamicObjectCollection fieldRows = fieldMappingDym.getDynamicObjectCollection("colsmap");
            StringJoiner selectFields = new StringJoiner(",");
            for (DynamicObject fieldRow : fieldRows) {
                String targetobjcol = fieldRow.getString("targetobjcol");
                String sourcebillcol = fieldRow.getString("sourcebillcol");
                if (StringUtils.isNotBlank(sourcebillcol)){
                    selectFields.add(sourcebillcol+" as "+targetobjcol);
                }else {
                    String formula = fieldRow.getString("formula_tag");
                    CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
                    if(StringUtils.isNotBlank(condition.getExpression())){
                        String field = condition.getExpression();
                        if (field.contains(".")){
                            selectFields.add(field+" as "+targetobjcol);
                        }else { //单据编号等字段
                            // The quoted literal makes every row carry the entity number itself in
                            // the target column.
                            if (entityKey.equals(field))
                                selectFields.add("'"+field+"' as "+targetobjcol);
                        }
                    }
                }
            }
            map.put(entityKey,selectFields.toString());
        }
        return map;
    }

    /**
     * The entity's select list comes from fieldMap and qFilter must not be null; the caller closes
     * the returned DataSet.
     */
    public static DataSet loadDataSet(String entityKey, Map<String, String> fieldMap,QFilter qFilter){
        String selectFiedls = fieldMap.get(entityKey);
        return QueryServiceHelper.queryDataSet(ModelFilterHelper.class.getName(), entityKey, selectFiedls, qFilter.toArray(), null);
    }

    /**
     * Queries each entity with its own filter and select list, then unions the results in the
     * set's iteration order; the target-name aliases from buildSelectFields give each part
     * matching column names.
     */
    public static DataSet loadUnionDataSet(Set<String> entityKeySet,
                                           Map<String, String> fieldMap,
                                           Map<String, QFilter> filterMap){
        List<DataSet> dataSetList = new ArrayList<>(entityKeySet.size());
        for (String entityKey : entityKeySet){
            QFilter qFilter = filterMap.get(entityKey);
            DataSet dataSet = ModelFilterHelper.loadDataSet(entityKey, fieldMap,qFilter);
            dataSetList.add(dataSet);
        }

        // The first DataSet is the starting point and each further one is unioned onto it.
        DataSet returnDataSet = CollectionUtils.get(dataSetList, 0);

        for (int i = 1; i < dataSetList.size(); i++) {
            returnDataSet = returnDataSet.union(dataSetList.get( i));
        }

        return returnDataSet;
    }



    /**
     * Drops null arguments and ANDs the rest; no arguments or only nulls return null through
     * joinFilter.
     */
    public static QFilter mergeFilter(QFilter... qFilters){
        if (ArrayUtils.isEmpty(qFilters)){
            return null;
        }

        List<QFilter> filterList = new ArrayList<>(qFilters.length);

        for (QFilter qFilter : qFilters) {
            if (null != qFilter)
            filterList.add(qFilter);
        }

        return joinFilter(filterList,Boolean.TRUE);

    }

    /**
     * Keys each field map by the pair (target entity number, source entity number); a repeated
     * pair keeps the last mapping.
     */
    static MultiKeyMap<String, BidiMap<String,String>> buildFieldMap(DynamicObject modelDym){

        MultiKeyMap<String, BidiMap<String,String>> map = new MultiKeyMap();
        DynamicObjectCollection rows = modelDym.getDynamicObjectCollection("entryentityds");
        for (DynamicObject row : rows) {
            DynamicObject fieldMappingDym = loadFullDym(row.getDynamicObject("billfieldmap"));
            String srcEntityKey = fieldMappingDym.getString("sourcebill.number");
            String targetEntityKey = fieldMappingDym.getString("targetobj.number");

            BidiMap<String,String> fieldMap = buildCommonFieldMap(fieldMappingDym);

            map.put(targetEntityKey,srcEntityKey,fieldMap);
        }

        return map;
    }

    /**
     * Reloads a possibly partial reference from cache by its primary key and entity type name;
     * callers read nested fields such as "sourcebill.number" only after this reload.
     */
    public static DynamicObject loadFullDym(DynamicObject dym){
        return BusinessDataServiceHelper.loadSingleFromCache(dym.getPkValue(),MetadataServiceHelper.getDataEntityType(dym.getDataEntityType().getName()));
    }

    /**
     * Returns the cached objects for the given ids; ids with no object are simply absent.
     */
    public static Collection<DynamicObject> batchLoadFullDym(String entityKey,Collection<Long> ids){
        QFilter qFilter = new QFilter("id","in",ids);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityKey, qFilter.toArray());
        return dynamicObjectMap.values();
    }

    /**
     * Field map of the model's "outputresult" mapping, built the same way as any other mapping.
     */
    public static BidiMap<String,String> buildResultFieldMap(DynamicObject modelDym){
        DynamicObject outputResult = modelDym.getDynamicObject("outputresult");
        return buildCommonFieldMap(outputResult);
    }

    /**
     * Maps target column to source field following the same formula rules as buildSelectFields,
     * but matching bare expressions against the mapping's own source bill number. Because the map
     * is a bidirectional DualHashBidiMap, putting a source field already mapped from another
     * target removes that earlier target, so two targets on one source keep only the last.
     */
    public static BidiMap<String,String> buildCommonFieldMap(DynamicObject billFieldMapping){
        DynamicObject fieldMappingDym = ModelFilterHelper.loadFullDym(billFieldMapping);
        String srcEntityKey = fieldMappingDym.getString("sourcebill.number");
        DynamicObjectCollection fieldRows = fieldMappingDym.getDynamicObjectCollection("colsmap");

        BidiMap<String,String> fieldMap = new DualHashBidiMap<>();

        for (DynamicObject fieldRow : fieldRows) {
            String targetobjcol = fieldRow.getString("targetobjcol");
            String sourcebillcol = fieldRow.getString("sourcebillcol");
            if (StringUtils.isNotBlank(sourcebillcol)){
                fieldMap.put(targetobjcol,sourcebillcol);
            }else {
                String formula = fieldRow.getString("formula_tag");
                CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
                if(StringUtils.isNotBlank(condition.getExpression())){
                    String field = condition.getExpression();
                    if (field.contains(".")){
                        fieldMap.put(targetobjcol,field);
                    }else { //单据编号等字段
                        if (srcEntityKey.equals(field))
                        fieldMap.put(targetobjcol,field);
                    }
                }
            }
        }

        return fieldMap;
    }


    /**
     * Fixed map from base-data entity numbers to field names; being bidirectional, it also
     * resolves a field name back to its entity number.
     */
    public static BidiMap<String,String> buildDimensionFieldMap(){

        BidiMap<String,String> fieldMap = new DualHashBidiMap();

        fieldMap.put("bd_material","material");
        fieldMap.put("bd_materialgroupstandard","GROUPSTANDARD");
        fieldMap.put("bd_materialgroup","materialgroup");
        fieldMap.put("bos_org","bizorg");
        fieldMap.put("bd_warehouse","warehouse");

        return fieldMap;
    }

    /**
     * 获取多选基础资料id集合
     */
    public static List<Long> getMulSelectBaseDataId(DynamicObjectCollection collection) {
        List<Long> result = new ArrayList<>(16);
        // A null or empty collection yields an empty list, which getInvLevelIds treats as no
        // restriction; order and repeats follow the collection.
        if (collection != null && collection.size() > 0) {
            for (DynamicObject dynamicObject : collection) {
                result.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return result;
    }
}
