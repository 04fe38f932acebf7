/*
 * Configures an edit form that sets a stock-level dimension, a plan scope (planner or plan group),
 * a stock-level range filter and a matching-dimension configuration for stock-level schemes.
 * Choosing a "dimension" drives most of the form: its entries decide which invp_invlevel columns
 * the "selectrule" filter grid offers and which enabled matching-mapping configurations are valid.
 * beforeSave stores the grid condition as JSON plus a filter script, and updateSelectRuleFilter
 * reads that JSON back when the form binds. Changes to dimension, planner or plan group open a
 * confirm box, and confirmCallBack then either applies or reverts the change. Subclasses supply
 * getMatchDimensionKey and getMatchConfFilter.
 */
package kd.scmc.invp.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.helper.FormUtil;
import kd.scmc.invp.common.helper.InvpLevelSchemeFieldHelper;
import kd.scmc.invp.common.util.GetF7DefaultValueUtil;

/**
 * <b>核心业务编辑界面插件。</b>
 *
 */
public class InvpFactorTplEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
        BeforeFilterF7SelectListener {

    /**
     * Field-name prefixes of invp_invlevel that count as standard columns in getFilterColumns; a
     * standard column is offered only when the chosen dimension contains it, while any other
     * prefix is always offered.
     */
    private static final List<String> standardFields;

    static {
        // Arrays.asList gives a fixed-size list, so this set of prefixes is settled once when the
        // class loads and only contains() is used on it.
        standardFields = Arrays.asList("org", "masterid", "sourcedata", "bitindex", "srcindex", "createorg", "number",
                "name", "mainplantype", "dimension", "planner", "plangroup", "status", "status", "enable",
                "useorg", "ctrlstrategy", "bos_org", "bd_warehouse", "bd_materialgroupstandard", "bd_materialgroup",
                "bd_material", "supplytype", "orderperiod", "supplyday", "tgtinvdays", "urgentinvdays",
                "safeinvdays", "reorder", "ecobatch", "safeinv", "max", "min", "leadtime", "preprocessingtime",
                "deliverytime", "postprocessingtime", "dailyconsume", "creator", "createtime", "modifier",
                "modifytime", "auditor", "audittime", "disabler", "disabledate");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The field keys handled by beforeF7Select(BeforeF7SelectEvent) are passed to
        // FormUtil.addF7Listener, including whatever key the subclass returns from
        // getMatchDimensionKey.
        FormUtil.addF7Listener(this, "dimension", "plangroup", "planner", "calcrule", getMatchDimensionKey());

        FilterGrid filterGrid = getView().getControl("selectrule");
        // F7 lookups opened from columns inside the range filter grid are routed to the
        // beforeF7Select(BeforeFilterF7SelectEvent) overload, which dispatches by referenced
        // entity.
        filterGrid.addBeforeF7SelectListener(this);

        // Registers for toolbar "tbmain" clicks, so the fieldshow and fieldhide buttons reach
        // itemClick.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record first gets its matching configuration from the current dimension, then a
        // default consumption model for its creating org.
        initMatchConf();
        initModel();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String formId = getView().getFormShowParameter().getFormId();
        // The form-specific advanced fields start hidden on every bind, and the toolbar buttons in
        // itemClick reveal or hide them again.
        getView().setVisible(false, getFieldKeys(formId));
    }

    /**
     * 单据界面封装列表按钮，在界面显示属性字段：取消影藏高级字段和显示高级字段。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        String formId = getView().getFormShowParameter().getFormId();

        // Both buttons act on the same key set from getFieldKeys, so show and hide always toggle
        // the same fields for a given form.
        if ("fieldshow".equals(itemKey)) {
            getView().setVisible(true, getFieldKeys(formId));
        } else if ("fieldhide".equals(itemKey)) {
            getView().setVisible(false, getFieldKeys(formId));
        }
    }

    /**
     * 存在需判断是系统预置特殊处理的字段
     */
    private String[] getFieldKeys(String formId) {
        // Only two form ids have toggled fields; any other form gets an empty array, so the show
        // and hide calls change nothing.
        if ("invp_safestock_scheme".equals(formId)) {
            return new String[] { "consumptionmodel", "demmapping" };

        } else if ("invp_dailyavgcomsumption".equals(formId)) {
            return new String[] { "consumptionmodel", "matchdimension" };
        }

        return new String[] {};
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate) e.getSource()).getOperateKey();

        // Save and submit both go through beforeSave, so the filter grid's current condition is
        // written to the model before either operation runs.
        switch (key) {
            case "save":
            case "submit":
                beforeSave();
                break;
            default:
                break;
        }
    }

    /**
     * 保存之前，将界面上“库存水位范围过滤条件”转换成的数组序列化后，保存到数据库里，以便再次打开时，根据保存过的数组以及当前档案维度下的库存要素列表动态刷“库存水位范围过滤条件”。
     */
    private void beforeSave() {

        IDataModel model = getModel();

        FilterGrid grid = getControl("selectrule");

        // The condition is read from the grid's live state rather than from a model field, because
        // the grid has no bound model property of its own.
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);

        // The script is built against invp_invlevel metadata because getFilterColumns takes its
        // columns from that same entity.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("invp_invlevel");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter(false);
        String scripts[] = filterBuilder.buildFilterScript();
        // The JSON is what updateSelectRuleFilter reads back to rebuild the grid; only the first
        // element of the built script array is kept as the formula.
        model.setValue("selectrulejson_tag", jsonStr);
        model.setValue("selectruleformula_tag", scripts[0]);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();

        switch (fieldKey) {
        case "planner":
            beforeF7Planner(evt);
            break;
        case "plangroup":
            beforeF7PlanGrp(evt);
            break;
        case "calcrule":
            InvpLevelSchemeFieldHelper.beforeCalRuleSelect(getModel(), getView(), evt);
            break;
        default:
            // In this class getMatchDimensionKey returns null and equals(null) is false, so this
            // branch only matches once a subclass returns a real key.
            if (fieldKey.equals(getMatchDimensionKey())) {
                beforeF7WithMatchDimension(evt);
            }
            break;
        }
    }

    private void beforeF7Planner(BeforeF7SelectEvent evt) {
        // Planner lookup shows only records whose opergrptype is "JHZ" and whose invalid flag is
        // "0".
        QFilter qFilter = new QFilter("opergrptype", "=", "JHZ");
        qFilter.and("invalid", "=", "0");
        evt.addCustomQFilter(qFilter);
    }

    private void beforeF7PlanGrp(BeforeF7SelectEvent evt) {
        // Plan-group lookup uses the same "JHZ" type, but on the operatorgrouptype field, together
        // with enable = "1".
        QFilter qFilter = new QFilter("operatorgrouptype", "=", "JHZ");
        qFilter.and("enable", "=", "1");
        evt.addCustomQFilter(qFilter);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String refEntityId = event.getRefEntityId();

        // Columns whose referenced entity is anything other than material, material group or
        // warehouse open their lookup with no extra filter.
        switch (refEntityId) {
        case "bd_material":
            beforeMatOrWhFilterF7(event, "bd_material");
            break;
        case "bd_materialgroup":
            beforeMaterialGrpFilterF7(event);
            break;
        case "bd_warehouse":
            beforeMatOrWhFilterF7(event, "bd_warehouse");
            break;
        default:
            break;
        }
    }

    /**
     * 物料、仓库字段F7弹窗前处理
     *
     * @param event
     *            弹窗事件
     * @param entityId
     *            物料、仓库在业务模型里的唯一标识
     */
    private void beforeMatOrWhFilterF7(BeforeFilterF7SelectEvent event, String entityId) {

        Object bosOrg = getModel().getValue("bosorg");
        // A lookup without a business org is cancelled with a tip, because the base-data filter
        // below needs at least one org id.
        if (bosOrg == null || ((DynamicObjectCollection)bosOrg).isEmpty()) {

            event.setCancel(true);

            getView().showTipNotification(ResManager.loadKDString("请先选择“业务组织”。", "InvpMatchConfigEditPlugin_9",
                    "scmc-invp-form", new Object[0]));

        } else {

            QFilter qFilter = new QFilter("enable", "=", "1");

            DynamicObjectCollection bosOrgs = (DynamicObjectCollection)bosOrg;
            // Collects the ids of the chosen business orgs from the multi-select "bosorg" entries
            // through their fbasedataid reference.
            List<Long> orgIds = new ArrayList<>(bosOrgs.size() * 2);
            bosOrgs.forEach(org -> {
                orgIds.add(org.getLong("fbasedataid.id"));
            });

            // Builds the base-data visibility filter for the entity ("bd_material" or
            // "bd_warehouse") over all chosen org ids, then adds it with enable = "1" and status =
            // "C".
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgIds, true);
            /* 限定为所选业务组织可用的基础资料 */
            qFilter.and(baseDataFilter);
            qFilter.and("status", "=", "C");
            event.addCustomQFilter(qFilter);
        }
    }

    /**
     * 物料分组F7弹窗前处理
     *
     * @param event
     *            弹窗事件
     */
    private void beforeMaterialGrpFilterF7(BeforeFilterF7SelectEvent event) {

        Object bosOrg = getModel().getValue("bosorg");
        // Material groups need a business org just like materials, but once one is chosen only
        // enable = "1" is applied, with no org-based filter.
        if (bosOrg == null || ((DynamicObjectCollection)bosOrg).isEmpty()) {
            event.setCancel(true);

            getView().showTipNotification(ResManager.loadKDString("请先选择“业务组织”。", "InvpMatchConfigEditPlugin_9",
                    "scmc-invp-form", new Object[0]));

        } else {
            QFilter qFilter = new QFilter("enable", "=", "1");
            event.addCustomQFilter(qFilter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid's columns and saved condition are rebuilt before binding, so an existing record
        // shows its stored range filter when opened.
        updateSelectRuleFilter();
    }

    /** 如果已经选择“库存水位维度”，加载“库存水位维度”的要素列到“库存水位范围过滤条件”过滤字段里。 */
    protected void updateSelectRuleFilter() {
        DynamicObject dimension = (DynamicObject)getModel().getValue("dimension");
        // With no dimension the grid is emptied of both condition and columns, so no range filter
        // can be entered.
        if (dimension == null) {
            FilterGrid filterGrid = getView().getControl("selectrule");
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>());
            getView().updateView("selectrule");
            return;
        }

        DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");

        // Each dimension entry adds the number of its association object, for example
        // "bd_material" or "bd_warehouse", and these become the allowed prefixes for
        // getFilterColumns.
        Set<String> fields = entries.stream().map(entry -> {
            return entry.getDynamicObject("associationobject").getString("number");
        }).collect(Collectors.toSet());

        // 组织和物料分组标准不能用在库存水位范围过滤条件里过滤，将其过滤掉。
        fields.remove("bos_org");
        fields.remove("bd_materialgroupstandard");

        FilterGrid filterGrid = getView().getControl("selectrule");
        // The condition is reset before the new columns are set, and the saved JSON is applied
        // only afterwards, so the restored condition refers to columns that exist.
        filterGrid.SetValue(new FilterCondition());
        filterGrid.setFilterColumns(this.getFilterColumns(fields));
        filterGrid.setEntityNumber("invp_invlevel");
        getView().updateView("selectrule");

        String filterJson = getModel().getDataEntity().getString("selectrulejson_tag");
        // A blank JSON, as on a new record or after dimensionChange clears it, leaves the grid
        // with the empty condition set above.
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            filterGrid.SetValue(condition);
        }
    }

    /** 根据库存水位的影响因素，获取因素在过滤条件列表中的可选值 */
    private List<Map<String, Object>> getFilterColumns(Set<String> fields) {
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("invp_invlevel");

        // 获取invp_invlevel（库存水位）的所有字段
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType, true);

        // 标准字段只保留维度中包含的字段及其编码、名称列，非标准字段全部保留
        filterColumns = filterColumns.stream().filter(columnInfo -> {
            String fieldName = (String)columnInfo.get("fieldName");

            // The prefix is the text before the first dot: "bd_material.number" gives
            // "bd_material", and "remark" stays "remark".
            String fieldNamePrefix = "";
            if (fieldName.contains(".")) {
                fieldNamePrefix = fieldName.substring(0, fieldName.indexOf("."));
            } else {
                fieldNamePrefix = fieldName;
            }

            // Sub-columns of a standard field are kept only for number or name, so
            // "bd_material.name" stays while another sub-property of bd_material is dropped.
            boolean subColumnKept = true;
            if (standardFields.contains(fieldNamePrefix)) {
                if (fieldName.contains(".")) {
                    subColumnKept = fieldName.contains(".number") || fieldName.contains(".name");
                }
            }

            // Example with fields {bd_material}: "bd_material.number" is kept,
            // "bd_warehouse.number" is dropped because the dimension lacks it, and a non-standard
            // "remark" is kept.
            return subColumnKept && (fields.contains(fieldNamePrefix) || !standardFields.contains(fieldNamePrefix));

        }).collect(Collectors.toList());

        return filterColumns;
    }

    /**
     * 初始化库存水位匹配配置。
     */
    protected void initMatchConf() {
        Object dimensionObj = getModel().getValue("dimension");
        String matchDimensionKey = getMatchDimensionKey();
        // Matching configurations are looked up from the dimension, so a missing dimension also
        // clears the matching-dimension field.
        if (dimensionObj == null) {
            // 匹配维度需要用到【库存水位维度】的值去查，清空库存水位维度时也清空匹配配置。
            getModel().setValue(matchDimensionKey, null);
            return;
        }

        DynamicObject dimension = (DynamicObject)dimensionObj;
        // When several configurations fit the dimension, the first one from the query result
        // becomes the default value.
        List<Object> matchConfIds = this.getMatchConfIds(dimension, null);
        if (matchConfIds.isEmpty()) {
            getModel().setValue(matchDimensionKey, null);
            return;
        }

        getModel().setValue(matchDimensionKey, matchConfIds.get(0));
    }

    /**
     * 日均消耗单和安全库存方案默认模型
     */
    private void initModel() {
        String formId = getView().getFormShowParameter().getFormId();
        // Consumption models must be enabled; the businessentity condition depends on the form,
        // and other forms add none.
        QFilter filter = new QFilter("enable", "=", "1");

        if ("invp_safestock_scheme".equals(formId)) {
            filter.and("businessentity", "=", "invp_safestock_model");

        } else if ("invp_dailyavgcomsumption".equals(formId)) {
            filter.and("businessentity", "=", "invp_dac_model");
        }

        // A default is only looked up when the creating org is set, because both the base-data
        // filter and the default lookup are scoped by that org id.
        Object planOrg = getModel().getValue("createorg");
        if (planOrg != null) {
            // The org's primary key is cast straight to Long, so this relies on the org key being
            // stored as a Long.
            Long orgId = (Long)(((DynamicObject)planOrg).getPkValue());
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_model_register", orgId);
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }

            DynamicObject defaultValue =
                    GetF7DefaultValueUtil.getF7DefaultValue("invp_model_register", filter.toArray(), orgId);
            // Whatever GetF7DefaultValueUtil returns, possibly nothing, is written into
            // consumptionmodel.
            getModel().setValue("consumptionmodel", defaultValue);
        }

    }

    // region 匹配维度处理
    /**
     * 获取匹配维度字段key。在使用{@link #beforeF7WithMatchDimension(BeforeF7SelectEvent)}
     * ，{@link #initMatchConf()}前需重写。
     *
     * @return 相应的库存匹配维度字段key。
     */
    protected String getMatchDimensionKey() {
        // Returns null here, which disables the default branch in beforeF7Select; subclasses
        // override it with their field key.
        return null;
    }

    /**
     * 设置库存匹配维度字段F7弹窗前处理
     *
     * @param evt
     *            弹窗事件
     */
    protected void beforeF7WithMatchDimension(BeforeF7SelectEvent evt) {
        // Without a dimension there are no valid configuration ids, so the lookup is cancelled
        // with a tip.
        DynamicObject dimension = (DynamicObject)getModel().getValue("dimension");
        if (dimension == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“库存水位维度”。",
                    "InvpFactorTplEditPlugin_0", "scmc-invp-form", new Object[0]));
            evt.setCancel(true);
            return;
        }

        List<Object> matchConfIds = this.getMatchConfIds(dimension, null);
        // Limits the lookup to configurations whose matched field set equals the dimension; an
        // empty id list leaves nothing to choose.
        evt.addCustomQFilter(new QFilter("id", "in", matchConfIds));
    }

    /**
     * 根据所选库存水位维度，筛选出相应匹配映射配置。
     *
     * @param dimension
     *            所选库存水位维度。
     * @param qFilter
     *            附加匹配映射配置过滤条件。
     * @return 匹配映射配置id列表。
     */
    protected List<Object> getMatchConfIds(final DynamicObject dimension, final QFilter qFilter) {
        // A null dimension gives an empty result without querying, which callers treat as no
        // configuration.
        if (dimension == null) {
            return new ArrayList<>(1);
        }

        Set<String> dimensions = new HashSet<>();
        DynamicObjectCollection entries = dimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            // Collects the dimension's association-object numbers; only bd_materialgroupstandard
            // is removed next, so bos_org still takes part in matching here.
            dimensions.add(entry.getString("associationobject.number"));
        }

        dimensions.remove("bd_materialgroupstandard");

        // Every query combines enabled status with the subclass filter from getMatchConfFilter
        // and, when given, the caller's extra filter.
        QFilter confFilter = new QFilter("enable", "=", "1");
        confFilter.and(this.getMatchConfFilter());
        if (qFilter != null) {
            confFilter.and(qFilter);
        }

        // Loads the configurations keyed by id with their target and source entities and the field
        // keys of each match entry.
        Map<Object, DynamicObject> matchConfigs =
                BusinessDataServiceHelper.loadFromCache("invp_matchmapping_config",
                        "id,tgtentity.id,srcentity.id,matchentry.tgtmatchfieldkey,matchentry.srcmatchfieldkey",
                        confFilter.toArray());

        List<DynamicObject> matchConfigList = matchConfigs.values().stream().filter(matchConfig -> {
            Set<String> cols = new HashSet<>();
            // When invp_invlevel is the target entity the target-side keys are compared; otherwise
            // the source-side keys are treated as the stock-level side.
            String tarEntity = matchConfig.getString("tgtentity.id");

            DynamicObjectCollection matchEntries = matchConfig.getDynamicObjectCollection("matchentry");
            for (DynamicObject matchEntry : matchEntries) {
                // 取库存水位一侧的匹配字段
                if ("invp_invlevel".equals(tarEntity)) {
                    cols.add(matchEntry.getString("tgtmatchfieldkey"));
                } else {
                    cols.add(matchEntry.getString("srcmatchfieldkey"));
                }
            }

            // Keeps a configuration only when its field set equals the dimension set:
            // {bd_material, bd_warehouse} against the same set gives sizes 2 and 2, removeAll
            // changes it, empty, so it is kept; {bd_material, bos_org} is left non-empty and
            // rejected; two empty sets fail because removeAll returns false.
            return dimensions.size() == cols.size() && cols.removeAll(dimensions) && cols.isEmpty();
        }).collect(Collectors.toList());

        return matchConfigList.stream().map(mapInfo -> {
            // Ids are returned as Long, ready for the "id in" filter and for setValue on the
            // matching-dimension field.
            return mapInfo.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * 不同子类，通过过滤条件的不同来获取相应的库存影响因素。
     */
    protected QFilter getMatchConfFilter() {
        throw new RuntimeException("no implements found.");
    }

    // endregion

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, which these single-value handlers depend on.
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();

        switch (propertyName) {
        case "dimension":
            dimensionChange(oldValue);
            break;
        case "planner":
            changePlanner(oldValue);
            break;
        case "plangroup":
            changePlanGroup(oldValue);
            break;
        case "updatelevel":
            // The new updatelevel value is cast to Boolean and handed to the shared scheme helper.
            InvpLevelSchemeFieldHelper.changeUpdateLevel(getModel(), (Boolean)newValue);
            break;
        default:
            break;
        }
    }

    /**
     * “库存水位维度”字段改变时的处理逻辑
     * 
     * @param oldValue
     *            “库存水位维度”字段原有值
     */
    private void dimensionChange(Object oldValue) {
        // Setting a dimension for the first time needs no confirmation, so the dependent filter,
        // the formula and the matching configuration are reset at once and updatelevel is enabled.
        if (oldValue == null) {
            IDataModel model = getModel();
            model.setValue("selectrulejson_tag", null);
            model.setValue("selectruleformula_tag", null);
            getView().setEnable(true, new String[] {"updatelevel"});
            updateSelectRuleFilter();
            initMatchConf();

        } else {
            String message =
                    ResManager.loadKDString("更改“库存水位维度”将清空“计划范围过滤条件和匹配维度映射”的数据，确定更改？",
                            "InvpDailyAvgConsumptionEditPlugin_1", "scmc-invp", new Object[0]);

            // The old dimension's primary key is passed as a string so dimensionCallBack can
            // restore it if the user cancels.
            getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("dimension"), null, ((DynamicObject)oldValue).getPkValue().toString());
        }
    }

    /**
     * “计划员”字段改变时的处理逻辑
     * 
     * @param oldValue
     *            “计划员”字段原有值
     */
    private void changePlanner(Object oldValue) {
        Object planGroup = getModel().getValue("plangroup");
        // Planner and plan group are alternative ways to set the plan scope, so a confirmation is
        // needed only when the other field already has values.
        if (planGroup == null || ((MulBasedataDynamicObjectCollection)planGroup).isEmpty()) {
            return;
        }

        // The old planner ids are serialized as the custom value, though plannerCallBack decides
        // only from the result.
        List<String> oldPlannerIds = ((MulBasedataDynamicObjectCollection)oldValue).stream()
                .map(planner -> planner.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());

        String message = ResManager.loadKDString("确定要依据计划员确认计划范围吗？此操作将清空计划组的信息。",
                "InvpSchemeEditPlugin_15", "scmc-invp", new Object[0]);
        getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("planner"), null, SerializationUtils.toJsonString(oldPlannerIds));
    }

    /**
     * “计划组”字段改变时的处理逻辑
     * 
     * @param oldValue
     *            “计划组”字段原有值
     */
    private void changePlanGroup(Object oldValue) {
        Object planner = getModel().getValue("planner");
        // Mirrors changePlanner: the user is asked only when planners are already chosen.
        if (planner == null || ((MulBasedataDynamicObjectCollection)planner).isEmpty()) {
            return;
        }

        List<String> oldPlanGroupIds = ((MulBasedataDynamicObjectCollection)oldValue).stream()
                .map(planGroup -> planGroup.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());

        String message = ResManager.loadKDString("确定要依据计划组确认计划范围吗？此操作将清空计划员的信息。",
                "InvpSchemeEditPlugin_16", "scmc-invp", new Object[0]);
        getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("plangroup"), null, SerializationUtils.toJsonString(oldPlanGroupIds));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The custom value carries what the change handler passed, which so far is used only for
        // the dimension callback.
        String customValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        switch (callBackId) {
        case "dimension":
            dimensionCallBack(result, customValue);
            break;
        case "planner":
            plannerCallBack(result);
            break;
        case "plangroup":
            planGroupCallBack(result);
            break;
        default:
            break;
        }
    }

    /**
     * “库存水位维度”字段改变时的回调处理
     * 
     * @param result
     *            回调确认结果
     * @param oldId
     *            “库存水位维度”字段原有值
     */
    private void dimensionCallBack(MessageBoxResult result, String oldId) {
        if (MessageBoxResult.Yes == result) {
            String[] fieldKeys = {"selectrulejson_tag", "selectruleformula_tag", "calcrule"};
            // On confirmation the stored filter JSON, formula and calculation rule are cleared
            // before the grid and the matching configuration are rebuilt from the new dimension.
            clearFields(fieldKeys);

            updateSelectRuleFilter();
            initMatchConf();

            Object value = getModel().getValue("dimension");
            // A cleared dimension also sets updatelevel to false and disables it, the reverse of
            // the enable in dimensionChange.
            if (value == null) {
                getModel().setValue("updatelevel", false);
                getView().setEnable(false, "updatelevel");

            } else {
                getModel().setValue("calcrule", null);
            }

        } else {
            // On cancel the old dimension is restored by id between beginInit and endInit, so it
            // is written as initialization rather than as a new user change, and then the view is
            // refreshed.
            getModel().beginInit();
            getModel().setItemValueByID("dimension", Long.parseLong(oldId));
            getModel().endInit();
            getView().updateView("dimension");
        }
    }

    /**
     * “计划员”字段改变时的回调处理
     * 
     * @param result
     *            回调确认结果
     */
    private void plannerCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes == result) {
            // Confirming the planner change empties the plan group; cancelling empties the newly
            // changed planner instead of restoring its old values.
            setFieldValue("plangroup", null);
        } else {
            setFieldValue("planner", null);
        }
    }

    /**
     * “计划组”字段改变时的回调处理
     * 
     * @param result
     *            回调确认结果
     */
    private void planGroupCallBack(MessageBoxResult result) {
        if (MessageBoxResult.Yes == result) {
            // The same choice for a plan-group change: on confirm the planners are cleared, on
            // cancel the plan group.
            setFieldValue("planner", null);
        } else {
            setFieldValue("plangroup", null);
        }
    }

    /**
     * 设置字段值
     *
     * @param field
     *            字段key
     * @param value
     *            字段值
     */
    private void setFieldValue(String field, Object value) {
        // The write happens between beginInit and endInit, and the field is then refreshed on the
        // view explicitly.
        getModel().beginInit();
        getModel().setValue(field, value);
        getModel().endInit();
        getView().updateView(field);
    }

    /**
     * 清空字段值
     * 
     * @param fieldKeys
     *            待清空的字段
     */
    public void clearFields(String... fieldKeys) {
        // Each key is set to null through plain setValue, one after another, with no init wrapping
        // and no explicit view refresh, unlike setFieldValue.
        for (String key : fieldKeys) {
            getModel().setValue(key, null);
        }
    }
}
