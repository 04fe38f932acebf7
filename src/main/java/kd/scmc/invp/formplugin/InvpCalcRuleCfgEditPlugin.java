/*
 * Drives the calculation rule setup form: header fields createorg, plantype and dimension scope
 * every calcruleentry row, which holds a level factor, a calculation type, a query scheme and a
 * rule whose JSON sits in calcrulejson_tag. Changing a header field that already had a value asks
 * for confirmation, carrying old and new primary keys in the dialog's custom value, and
 * confirmCallBack then either empties the entry or restores the old value. Clicking calcrule opens
 * invp_calcruleform modally with a tree of level factors, and closedCallBack writes the returned
 * formula into the current row.
 */
package kd.scmc.invp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;
import kd.scmc.invp.common.helper.DataModelHelper;
import kd.scmc.invp.common.helper.FormUtil;
import kd.scmc.invp.common.helper.InvpCalcRuleHelper;
import kd.scmc.invp.common.helper.PlanTypeHelper;
import kd.scmc.invp.common.util.GetF7DefaultValueUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * 计算规则设定FormPlugin.
 *
 */
public class InvpCalcRuleCfgEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicking calcrule opens the rule editor, and the F7 hooks on levelfactor and queryscheme
        // let beforeF7Select narrow their lookup lists.
        this.addClickListeners("calcrule");

        FormUtil.addF7Listener(this, "levelfactor", "queryscheme");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "levelfactor":
                beforeF7WithLevelFactor(evt);
                break;
            case "queryscheme":
                beforeF7QueryScheme(evt);
                break;
            default:
                break;
        }
    }

    private void beforeF7WithLevelFactor(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        String planType = (String) model.getValue("plantype");

        // Without a plan type there is nothing to filter by, so the lookup is cancelled; otherwise
        // only enabled level factors matching the plan type's filter from PlanTypeHelper are
        // offered.
        if (null == planType) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划类型”。", "InvCalcRuleCfgEditPlugin_1", "scmc-invp-form", new Object[0]));
            evt.setCancel(true);
            return;
        }

        QFilter filter = PlanTypeHelper.buildFilter(planType);
        filter.and("enable", "=", Boolean.TRUE);
        evt.addCustomQFilter(filter);
    }

    private void beforeF7QueryScheme(BeforeF7SelectEvent evt) {
        int index = evt.getRow();

        // Works on the row being edited; when any prerequisite is missing, the first missing one
        // is shown and the lookup cancelled, else the list filter is replaced by
        // buildQuerySchemeFilter, which needs all of them to be non-null.
        String errorMsg = mustInputValidate(index);
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            evt.setCancel(true);
        } else {
            QFilter filter = buildQuerySchemeFilter(index);
            // The cast relies on the queryscheme F7 opening as a list form.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDimension();
    }

    /**
     * Called only for newly created data; the dimension gets this fixed record only when it exists
     * and is enabled, otherwise the field stays empty.
     */
    private void initDimension(){
        //水位维度
        QFilter qFilter = new QFilter("id", "=", 1311539027186299904L)
                .and("enable", "=", "1");
        boolean exist = QueryServiceHelper.exists("msplan_plan_dimension", qFilter.toArray());
        if(exist){
            getModel().setValue("dimension", 1311539027186299904L);
        }
    }
    

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change is read; rowIdx matters for the entry fields levelfactor and
        // caltype, not for the header fields.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int rowIdx = changeSet[0].getRowIndex();
        switch (propertyName) {
            // Header fields scope every entry row, so changing one goes through the confirmation
            // that may clear the entry.
            case "createorg":
            case "plantype":
            case "dimension":
                clearCalcRuleEntry(propertyName, newValue, oldValue);
                break;
            case "calcrule":
                ruleChange(newValue, oldValue);
                break;
            case "levelfactor":
                levelFactorChange(rowIdx);
                break;
            case "caltype":
                calTypeChange((String) newValue, rowIdx);
                break;
            default:
                break;
        }
    }

    /**
     * A new level factor invalidates the row's rule and narrows a different set of query schemes,
     * so the rule fields are emptied before anything else.
     */
    private void levelFactorChange(int rowIdx) {
         // 清空行数据
        DataModelHelper.clearEntryField(this.getModel(), rowIdx, new String[]{"calcrule", "calcrulejson_tag", "calcdesc", "levelfactors"});

        // Re-running the calculation type handling picks a default query scheme matching the new
        // factor; the row is redrawn afterwards so the client shows both changes.
        String calType = (String) this.getModel().getValue("caltype", rowIdx);
        calTypeChange(calType, rowIdx);

        this.getView().updateView("calcruleentry", rowIdx);
    }

    private void calTypeChange(String newValue, int index) {
        // Any other calculation type leaves the query scheme untouched, as does a missing
        // createorg.
        if ("B".equals(newValue)) {//人工维护
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            if(createOrg != null) {
                setQuerySchemeDefaultValue(createOrg.getLong("id"), index);
            }
        }
    }

    private void setQuerySchemeDefaultValue(Long planOrgId, int rowIndex) {
        IDataModel model = this.getModel();

        String errorMsg = mustInputValidate(rowIndex);
        // The double negation means the lookup runs only when mustInputValidate found nothing
        // missing; unlike the F7 path, a missing prerequisite is skipped without any message.
        if (!StringUtils.isNotEmpty(errorMsg)) {
            QFilter qFilter = buildQuerySchemeFilter(rowIndex);
            // GetF7DefaultValueUtil prefers a scheme created by the plan org, then the newest
            // match by createtime, and a null result clears the queryscheme field.
            DynamicObject defaultValue = GetF7DefaultValueUtil.getF7DefaultValue("invp_queryschema", qFilter.toArray(), planOrgId);

            model.setValue("queryscheme", defaultValue, rowIndex);
        }
    }

    /**
     * Checks prerequisites in a fixed order (createorg, plantype, dimension, then the row's
     * levelfactor) and returns the message for the first one missing, or null when all are set;
     * buildQuerySchemeFilter dereferences all four, so it must run only after this returns null.
     */
    private String mustInputValidate(int rowIndex) {
        IDataModel model = this.getModel();
        Object planOrg = model.getValue("createorg");
        if (planOrg == null) {
            return ResManager.loadKDString("请先录入创建组织。", "InvpDailyAvgConsumptionEditPlugin_0", "scmc-invp-form", new Object[0]);
        }

        Object planType = model.getValue("plantype");
        if (planType == null) {
            return ResManager.loadKDString("请先选择“计划类型”。", "InvCalcRuleCfgEditPlugin_1", "scmc-invp-form", new Object[0]);
        }

        Object dimension = model.getValue("dimension");
        if (dimension == null) {
            return ResManager.loadKDString("请先选择“水位维度”。", "InvCalcRuleCfgEditPlugin_4", "scmc-invp-form", new Object[0]);
        }

        DynamicObject levelFactor = (DynamicObject) model.getValue("levelfactor", rowIndex);
        if (levelFactor == null) {
            return ResManager.loadKDString("请先选择“水位因子”。", "InvCalcRuleCfgEditPlugin_3", "scmc-invp-form", new Object[0]);
        }

        return null;
    }

    private QFilter buildQuerySchemeFilter(int rowIndex) {
        IDataModel model = this.getModel();

        DynamicObject planOrg = (DynamicObject) model.getValue("createorg");
        Long planOrgId = (Long) planOrg.getPkValue();

        String planType = (String) model.getValue("plantype");

        DynamicObject levelFactor = (DynamicObject) model.getValue("levelfactor", rowIndex);
        DynamicObject dimension = (DynamicObject) model.getValue("dimension");

        // Example: plan type X, dimension key 5 and level factor key 9 give enable=1 and
        // plantype=X and leveldimension=5 and levelfactor=9, and the base data filter
        // BaseDataServiceHelper returns for invp_queryschema under the plan org is ANDed on when
        // it is not null.
        QFilter filter = new QFilter("enable", "=", "1")
                .and("plantype", "=", planType)
                .and("leveldimension", "=", dimension.getPkValue())
                .and("levelfactor", "=", levelFactor.getPkValue());

        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_queryschema", planOrgId);
        if (baseDataFilter != null) {
            filter.and(baseDataFilter);
        }
        return filter;
    }

    private void clearCalcRuleEntry(String propName, Object newValue, Object oldValue) {
        // Only a field that already had a value triggers the prompt; a first value is simply
        // written back and the entry is kept.
        if (oldValue != null) {
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            // Values are stored as primary keys, or as-is for plain values such as the plantype
            // string, so the map serializes to JSON; a null new value leaves NEW_VALUE out, and
            // confirming then writes null.
            confirmInfo.put(CommonConst.OLD_VALUE, getPkVal(oldValue));
            confirmInfo.put("propName", propName);

            if (newValue != null) {
                confirmInfo.put(CommonConst.NEW_VALUE, getPkVal(newValue));
            }

             String msg = ResManager.loadKDString("更改“创建组织、计划类型”将清空计算规则数据，确定更改？", "InvCalcRuleCfgEditPlugin_0", "scmc-invp-form", new Object[0]);
            // The callback id is the property name, which confirmCallBack switches on to reach
            // confirmCB.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(propName, this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        } else {
            getModel().setValue(propName, newValue);
        }
    }

    private Object getPkVal(Object obj) {
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getPkValue();
        } else {
            return obj;
        }
    }

    private void ruleChange(Object newValue, Object oldValue) {
        // 清空表达式描述
        DataModelHelper.clearField(StringUtils.isBlank(newValue), getModel(), "calcrulejson_tag");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        switch (fieldKey) {
            case "calcrule":
                clickCalcRule(model, control);
                break;
            default:
                break;
        }
    }

    private void clickCalcRule(IDataModel model, Control control) {
        int currentRowIndex = control.getModel().getEntryCurrentRowIndex("calcruleentry");
        // The rule JSON comes from the entry's current row and may be null for a row without a
        // rule yet.
        String rulejson = (String) model.getValue("calcrulejson_tag", currentRowIndex);

        String planType = (String) model.getValue("plantype");
        DynamicObject levelfactor = (DynamicObject) model.getValue("levelfactor");
        // Plan type and level factor are checked here so the user gets a tip instead of the
        // KDBizException buildTreeJson throws when they are missing.
        if(null == planType || null == levelfactor){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“计划类型、水位因子”。", "InvCalcRuleCfgEditPlugin_2", "scmc-invp-form", new Object[0]));
            return ;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("invp_calcruleform");

        String treejson = buildTreeJson(model);
        showParameter.getCustomParams().put("formula", rulejson);
        showParameter.getCustomParams().put("treenodes", treejson);
        showParameter.getCustomParams().put("functiontypes", null);
        // The action id calcrule is what closedCallBack matches to take in the returned formula.
        showParameter.setCloseCallBack(new CloseCallBack(this, "calcrule"));

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private String buildTreeJson(IDataModel model) {
        String planType = (String) model.getValue("plantype");
        DynamicObject levelfactor = (DynamicObject) model.getValue("levelfactor");
        if(null != planType && null != levelfactor){
            // The filter field comes from PlanTypeHelper for the plan type, so only enabled
            // factors flagged for that type are listed; none found gives a root with no children.
            QFilter filter = new QFilter(PlanTypeHelper.getFieldName(planType), "=", Boolean.TRUE);
            filter.and("enable", "=", Boolean.TRUE);
            DynamicObject[] levelFactors = BusinessDataServiceHelper
                    .load("invp_levelfactor", "number,name", filter.toArray());

            // The root has an empty parent id and id root, is expanded and cannot be checked; each
            // child hangs under it with id InvpCalcRuleHelper.getFactorKey of the factor's primary
            // key and the factor name as text.
            TreeNode root = new TreeNode("", "root", "水位因子");
            root.setIsOpened(true);
            root.setCheckable(false);
            List<TreeNode> factorNodes = Stream.of(levelFactors).map(item -> new TreeNode("root",
                    InvpCalcRuleHelper.getFactorKey(item.getPkValue()),
                    item.getString("name"))).collect(Collectors.toList());
            root.addChildren(factorNodes);
            return SerializationUtils.toJsonString(root);
        } else{
            throw new KDBizException(ResManager.loadKDString("请先选择“计划类型、水位因子”。", "InvCalcRuleCfgEditPlugin_2", "scmc-invp-form", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        String returnData = (String) evt.getReturnData();
        // Nothing is written back when either the action id or the returned data is null.
        if (actionId == null || returnData == null) {
            return;
        }
        switch (actionId) {
            case "calcrule":
                receiveFormula(returnData, "calcrulejson_tag", "calcrule");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);
        String callBackId = closedEvent.getCallBackId();
        MessageBoxResult result = closedEvent.getResult();
        String customValue = closedEvent.getCustomVaule();
        // customValue is the JSON map built in clearCalcRuleEntry.
        switch (callBackId) {
            case "createorg":
            case "plantype":
            case "dimension":
                confirmCB(result, customValue);
                break;
            default:
                break;
        }
    }

    private void confirmCB(MessageBoxResult result, String customValue) {
        // A blank custom value carries no old or new value, so neither branch can run.
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        String propName = MapUtils.getString(confirmInfo, "propName");
        // Confirming keeps the new value and replaces the entry with a single empty row; the
        // writes sit between beginInit and endInit, and updateView then redraws the whole form.
        if (MessageBoxResult.Yes.equals(result)) {
            Object newValue = confirmInfo.get(CommonConst.NEW_VALUE);
            getModel().beginInit();
            getModel().setValue(propName, newValue);
            getModel().deleteEntryData("calcruleentry");
            getModel().createNewEntryRow("calcruleentry");
            getModel().endInit();
            this.getView().updateView();
        } else {
            // Cancelling writes the old primary key back and redraws only that field.
            Object oldValue = confirmInfo.get(CommonConst.OLD_VALUE);
            getModel().beginInit();
            getModel().setValue(propName, oldValue);
            getModel().endInit();
            this.getView().updateView(propName);
        }
    }

    private void receiveFormula(String formulaJson, String formulaFldKey,
                                String descFldKey) {
        // Always targets the entry's current row; a non-blank result is parsed as CRFormula so its
        // JSON goes to calcrulejson_tag and its readable description to calcrule, and a blank
        // result empties both.
        int rowIdx = this.getModel().getEntryCurrentRowIndex("calcruleentry");
        if (StringUtils.isNotBlank(formulaJson)) {
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            this.getModel().setValue(formulaFldKey, formulaJson, rowIdx);
            this.getModel().setValue(descFldKey, formula.getExprDesc(), rowIdx);
        } else {
            this.getModel().setValue(formulaFldKey, "", rowIdx);
            this.getModel().setValue(descFldKey, "", rowIdx);
        }
    }

}
