/*
 * Drives the editor for a query-rule bill. Clicks on picker fields open field-tree or filter
 * dialogs through FormShowHelper. closedCallBack writes the chosen field back, matching on the
 * same key string passed when the dialog was opened. propertyChanged clears hidden key fields
 * whenever the field they depend on is emptied or changes. Replacing an existing "srcentity" or
 * "leveldimension" value opens an OK/Cancel confirm that carries the old and new primary keys as a
 * JSON custom value. confirmCallBack then either applies the new value and resets the dependent
 * entries, or restores the old one. Opening the level tab seeds the level entry with two fixed
 * rows when it is empty.
 */
package kd.scmc.invp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.CheckboxGroupProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.business.strategy.FilterStrategy;
import kd.scmc.invp.common.consts.CommonConst;
import kd.scmc.invp.common.helper.DataModelHelper;
import kd.scmc.invp.common.helper.FormShowHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements TabSelectListener so that tabSelected receives selections from the "tabap" tab
 * container registered in registerListener.
 */
public class InvpQueryRuleEditPlugin extends AbstractBillPlugIn implements TabSelectListener {

    @Override
    public void registerListener(final EventObject event) {
        super.registerListener(event);
        // Each key registered here needs a matching case in click; a key without a case is
        // silently ignored by the default branch.
        addClickListeners("srcfield", "srcfiltercondition", "ldmatchfield", "srcmatchfield", "orderfield",
                "levelsrcfield");
        // The listener is only attached when the form layout actually contains a "tabap" control;
        // otherwise tab selection seeding never runs.
        final Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final IDataModel model = getModel();
        // The control key is the field key registered above, and it alone chooses which picker
        // dialog opens.
        final Control control = (Control)evt.getSource();
        final String fieldKey = control.getKey();
        switch (fieldKey) {
            case "srcfield":
                this.clickSrcField(model);
                break;
            case "srcfiltercondition":
                this.clickSrcFilterForm(model);
                break;
            case "ldmatchfield":
                // 点击库存水位维度匹配字段
                this.clickLevelDimensionMatchField(model);
                break;
            case "srcmatchfield":
                this.clickSrcMatchField(model);
                break;
            case "orderfield":
                this.clickOrderField(model);
                break;
            case "levelsrcfield":
                // 点击水位维度来源字段
                this.clickLevelSrcField();
                break;
            default:
                break;
        }
    }

    /**
     * 点击源字段
     * 
     * @param model IDataModel
     */
    private void clickSrcField(final IDataModel model) {
        // The source entity is required because its number selects which entity's fields the tree
        // shows. Without it the user gets a tip and no dialog opens.
        final DynamicObject entityObj = model.getDataEntity().getDynamicObject("srcentity");
        if (entityObj == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“来源实体”。", "InvpQueryRuleEditPlugin_1", "scmc-invp-form"));
            return;
        }
        final String entityNumber = entityObj.getString("number");
        // The last argument, "srcfield", is the same key that closedCallBack switches on to write
        // the chosen field into "srcfield" and "srcfieldkey".
        FormShowHelper.showColTreeForm(this, entityNumber, false, "srcfield");
    }

    /**
     * 
     * 点击取数优先级字段，打开字段树对话框
     * 
     * @param model IDataModel
     */
    private void clickOrderField(final IDataModel model) {
        // The current row of "orderentry" is captured before the entity check and passed to the
        // dialog, so the chosen field is written to the row the user clicked.
        final int rowIndex = model.getEntryCurrentRowIndex("orderentry");
        final DynamicObject entity = model.getDataEntity().getDynamicObject("srcentity");
        if (entity == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“来源实体”。", "InvpQueryRuleEditPlugin_1", "scmc-invp-form"));
            return;
        }
        final String entityNumber = entity.getString("number");
        FormShowHelper.showColTreeFormWithEntry(this, entityNumber, rowIndex, Boolean.FALSE, "orderfield", null);
    }

    /**
     * 
     * 点击维度匹配字段
     * 
     * @param model IDataModel
     */
    private void clickLevelDimensionMatchField(final IDataModel model) {
        // Takes the current "matchentry" row, because its match type decides whether the dimension
        // list below is filtered by the row's match group.
        final int rowIdx = model.getEntryCurrentRowIndex("matchentry");
        final DynamicObject row = model.getEntryRowEntity("matchentry", rowIdx);
        final String matchType = row.getString("matchtype");
        final DynamicObject levelDimension = (DynamicObject)model.getValue("leveldimension");
        if (null == levelDimension) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“库存水位维度”。",
                "InvpQueryRuleEditPlugin_4", "scmc-invp-form"));
            return;
        }
        // The plan dimension is loaded by the selected level dimension's primary key. The cached
        // load is limited to the listed properties.
        final QFilter filter = new QFilter("id", "=", levelDimension.getPkValue());
        final DynamicObject planDimension = BusinessDataServiceHelper.loadSingleFromCache("msplan_plan_dimension",
            "dimensionname,associationobject", filter.toArray());
        // The root node has the id "root" and is not checkable, so only child nodes can be picked.
        // Every child below names "root" as its parent.
        final TreeNode root = new TreeNode("", "root", "水位维度");
        root.setIsOpened(true);
        root.setCheckable(false);
        final DynamicObjectCollection collection = planDimension.getDynamicObjectCollection("entryentity");
        List<DynamicObject> dimensionEntries = new ArrayList<>(collection.size());
        // For match type "B", only dimension entries whose association object number equals the
        // match group's data object number are kept. For example, with a data object number X,
        // just the entries whose associationobject number is X become tree nodes. For any other
        // type, all entries are shown.
        if ("B".equals(matchType)) {
            final DynamicObject matchGroup = row.getDynamicObject("matchgroup");// 匹配分组
            if (null == matchGroup) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“匹配分组”。", "InvpQueryRuleEditPlugin_2", "scmc-invp-form"));
                return;
            }
            final DynamicObject dataobj = matchGroup.getDynamicObject("dataobj");
            final BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(dataobj.getString("number"));
            String filterEntityType = dataobj.getString("number");
            for (DynamicObject entry : collection) {
                if (filterEntityType.equals(entry.getDynamicObject("associationobject").getString("number"))) {
                    dimensionEntries.add(entry);
                }
            }
        } else {
            // Here the list is replaced by the loaded collection itself rather than filled from
            // it, so the capacity reserved above is not used on this path.
            dimensionEntries = collection;
        }
        final List<TreeNode> children = new ArrayList<>(dimensionEntries.size());
        // Each node id is the association object number and its text is the dimension name.
        // setLdMatchField later matches the returned id against the same number to find the name.
        for (final DynamicObject item : dimensionEntries) {
            children.add(new TreeNode("root", item.getDynamicObject("associationobject").getString("number"),
                item.getString("dimensionname")));
        }
        root.addChildren(children);
        // The tree is sent as a JSON string under the key "ldmatchfield". closedCallBack routes
        // that key to setLdMatchField.
        FormShowHelper.showCustomColTreeFormWithEntry(this, SerializationUtils.toJsonString(root), rowIdx, false,
            "ldmatchfield");
    }

    /**
     * 点击源匹配字段
     * 
     * @param model IDataModel
     */
    private void clickSrcMatchField(final IDataModel model) {
        // The picker content depends on the row's match type. Type "A" restricts the tree by the
        // stored "ldmatchfieldkey", and type "B" by the number of the match group's group object.
        // Any other type opens nothing.
        final int rowIdx = model.getEntryCurrentRowIndex("matchentry");
        final DynamicObject entity = model.getDataEntity().getDynamicObject("srcentity");
        if (entity == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“来源实体”。", "InvpQueryRuleEditPlugin_1", "scmc-invp-form"));
            return;
        }
        final String entityNumber = entity.getString("number");
        final DynamicObject row = model.getEntryRowEntity("matchentry", rowIdx);
        final String matchType = row.getString("matchtype");
        if ("A".equals(matchType)) {
            // Read without a row index, unlike the row-based reads elsewhere in this method. The
            // value becomes the base entity id of the restricting property.
            final String ldMatchFieldKey = (String)model.getValue("ldmatchfieldkey");
            final BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(ldMatchFieldKey);
            FormShowHelper.showColTreeFormWithEntry(this, entityNumber, rowIdx, Boolean.FALSE, "srcmatchfield",
                basedataProp);
        } else if ("B".equals(matchType)) {
            // Type "B" cannot build its restriction without a group, so it stops with a tip when
            // none is chosen.
            final DynamicObject matchGroup = row.getDynamicObject("matchgroup");
            if (null == matchGroup) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择“匹配分组”。", "InvpQueryRuleEditPlugin_2", "scmc-invp-form"));
                return;
            }
            final DynamicObject groupobj = matchGroup.getDynamicObject("groupobj");
            final BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(groupobj.getString("number"));
            FormShowHelper.showColTreeFormWithEntry(this, entityNumber, rowIdx, Boolean.FALSE, "srcmatchfield",
                basedataProp);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the key given when the dialog was opened. The returned data is expected
        // to be a String, and the cast throws ClassCastException for any other type.
        final String actionId = evt.getActionId();
        final String returnData = (String)evt.getReturnData();
        final IDataModel dataModel = this.getModel();
        final IPageCache pageCache = this.getPageCache();
        // Nothing is written when either the action id or the returned string is null.
        if (actionId == null || returnData == null) {
            return;
        }
        switch (actionId) {
            // Both "leveldimension" and "ldmatchfield" write through setLdMatchField into the same
            // "ldmatchfield" and "ldmatchfieldkey" pair.
            case "leveldimension":
                this.setLdMatchField(dataModel, pageCache, returnData, "ldmatchfield", "ldmatchfieldkey");
                break;
            case "srcfield":
                FormShowHelper.closeCallSetField(dataModel, pageCache, returnData, "srcfield", "srcfieldkey");
                break;
            case "srcfiltercondition":
                FormShowHelper.closeCallSetFilter(dataModel, pageCache, returnData, "srcfiltercondition",
                    "srcfilterjson_tag", "srcfilterformula_tag");
                break;
            case "ldmatchfield":
                this.setLdMatchField(dataModel, pageCache, returnData, "ldmatchfield", "ldmatchfieldkey");
                break;
            case "srcmatchfield":
                // Entry-level fields go through closeCallSetEntryField, which takes the page cache
                // alongside the model and the display and key field names.
                FormShowHelper.closeCallSetEntryField(dataModel, pageCache, returnData, "srcmatchfield",
                    "srcmatchfieldkey");
                break;
            case "orderfield":
                FormShowHelper.closeCallSetEntryField(dataModel, pageCache, returnData, "orderfield",
                    "orderfieldkey");
                break;
            case "levelsrcfield":
                FormShowHelper.closeCallSetEntryField(dataModel, pageCache, returnData, "levelsrcfield",
                    "levelsrckey");
                break;
            default:
                break;
        }
    }

    /**
     * 设置匹配字段
     * 
     * @param model IDataModel
     * @param pageCache IPageCache
     * @param returnData String
     * @param ldmatchfield String
     * @param ldmatchfieldkey String
     */
    private void setLdMatchField(final IDataModel model, final IPageCache pageCache, final String returnData,
        final String ldmatchfield, final String ldmatchfieldkey) {
        // Reloads the plan dimension so the returned node id, an association object number, can be
        // turned back into its dimension name. This assumes "leveldimension" is still set, since a
        // null value would fail on getPkValue.
        final DynamicObject levelDimension = (DynamicObject)model.getValue("leveldimension");
        final QFilter filter = new QFilter("id", "=", levelDimension.getPkValue());
        final DynamicObject planDimension = BusinessDataServiceHelper.loadSingleFromCache("msplan_plan_dimension",
            "dimensionname,associationobject", filter.toArray());
        final DynamicObjectCollection collection = planDimension.getDynamicObjectCollection("entryentity");
        for (final DynamicObject entry : collection) {
            final String number = entry.getDynamicObject("associationobject").getString("number");// 水位维度数据对象
            final String name = entry.getString("dimensionname");
            // Entries whose number differs from the returned id are skipped. If none match, no
            // field is written.
            if (!returnData.equals(number)) {
                continue;
            }

            // The target row comes from the page cache entry "rowIndex", not from the current row.
            // Integer.parseInt throws NumberFormatException if that entry is missing or not
            // numeric.
            final String currentRowIndex = pageCache.get("rowIndex");
            final int rowIndex = Integer.parseInt(currentRowIndex);
            // The display field receives the dimension name and the key field receives the
            // association object number, both on the same row.
            model.setValue(ldmatchfield, name, rowIndex);
            model.setValue(ldmatchfieldkey, number, rowIndex);
            // Stops at the first matching entry, so a duplicated number writes only the first
            // entry's name.
            break;
        }

    }

    /**
     * 点击源过滤条件
     * 
     * @param model IDataModel
     */
    private void clickSrcFilterForm(final IDataModel model) {
        // The source entity is read through getValue here. The filter dialog is given
        // "srcfilterjson_tag" as the field holding the filter JSON.
        final DynamicObject srcBill = (DynamicObject)model.getValue("srcentity");
        if (srcBill == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“来源实体”。", "InvpQueryRuleEditPlugin_1", "scmc-invp-form"));
            return;
        }
        final String entityNumber = srcBill.getString("number");
        FormShowHelper.showFilterForm(this, model, entityNumber, "srcfilterjson_tag", "srcfiltercondition");
    }

    /**
     * 
     * 当属性（字段）值更改到视图后触发，该事件在界面的一个事务提交周期内只能触发一次，如果多次更改同一个字段的值，则会把同一个字段的多次更改合并处理。
     * 
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // Only the first element of the change set supplies the row index and the new and old
        // values. For header fields, that row index is passed along but not used.
        final String propertyName = args.getProperty().getName();
        final ChangeData[] changeSet = args.getChangeSet();
        final int rowIdx = changeSet[0].getRowIndex();
        final Object newValue = changeSet[0].getNewValue();
        final Object oldValue = changeSet[0].getOldValue();
        switch (propertyName) {
            case "srcentity":
                this.srcEntityChange(newValue, oldValue);
                break;
            case "srcfield":
                this.srcFieldChange(newValue, oldValue);
                break;
            case "srcfiltercondition":
                this.srcConditionChange(newValue);
                break;
            case "matchtype":
                this.matchTypeChange(newValue, rowIdx);
                break;
            case "matchgroup":
                this.matchGroupChange(newValue, rowIdx);
                break;
            case "leveldimension":
                this.levelDimensionChange(newValue, oldValue);
                break;
            case "ldmatchfield":
                this.levelDimensionFieldChange(newValue, rowIdx);
                break;
            case "srcmatchfield":
                this.srcMatchFieldChange(newValue, rowIdx);
                break;
            case "orderfield":
                this.tgtOrderFieldChange(newValue, rowIdx);
                break;
            case "levelsrcfield":
                // Emptying the level source field also clears its hidden key on the same row. A
                // non-empty value leaves the key as the dialog callback set it.
                if (StringUtils.isEmpty((String)newValue)) {
                    this.getModel().setValue("levelsrckey", null, rowIdx);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 源字段变更
     * 
     * @param newValue Object
     * @param oldValue Object
     */
    private void srcFieldChange(final Object newValue, final Object oldValue) {
        // The key is cleared only when the display value becomes empty. A new non-empty value
        // keeps whatever key closedCallBack stored.
        if (ObjectUtils.isEmpty(newValue)) {
            DataModelHelper.clearField(this.getModel(), "srcfieldkey");
        }
    }

    /**
     * 源匹配字段值变更
     * 
     * @param newValue Object
     * @param rowIdx int
     */
    private void srcMatchFieldChange(final Object newValue, final int rowIdx) {
        if (ObjectUtils.isEmpty(newValue)) {
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, "srcmatchfieldkey");
        }
    }

    /**
     * 目标取数优先级字段值变更
     * 
     * @param newValue Object
     * @param rowIdx int
     */
    private void tgtOrderFieldChange(final Object newValue, final int rowIdx) {
        if (ObjectUtils.isEmpty(newValue)) {
            DataModelHelper.clearEntryField(this.getModel(), rowIdx, "orderfieldkey");
        }
    }

    /**
     * 水位维度匹配字段值更新时
     * 
     * @param newValue
     * @param rowIndex
     */
    private void levelDimensionFieldChange(final Object newValue, final int rowIndex) {
        // Whatever the new value, the row's source match field and its key are cleared afterwards.
        // The type-A source picker derives its restriction from "ldmatchfieldkey", so an earlier
        // source choice may no longer fit.
        if (ObjectUtils.isEmpty(newValue)) {
            DataModelHelper.clearEntryField(this.getModel(), rowIndex, "ldmatchfieldkey");
        }
        // Cleared on every change, including a change to a non-empty value.
        DataModelHelper.clearEntryField(this.getModel(), rowIndex, "srcmatchfield", "srcmatchfieldkey");
        this.getView().updateView("matchentry", rowIndex);
    }

    /**
     * 匹配分组值变化时
     * 
     * @param newValue
     * @param rowIndex
     */
    private void matchGroupChange(final Object newValue, final int rowIndex) {
        // Reads the match type of the same row to decide what a group change invalidates.
        final String matchType = (String)this.getModel().getValue("matchtype", rowIndex);
        if ("A".equals(matchType)) {
            // For type "A", the helper is given whether a group was set, together with
            // "matchgroup" as the field to clear.
            DataModelHelper.clearEntryField(null != newValue, this.getModel(), rowIndex, "matchgroup");
        } else {
            // For other types, the group drives both pickers' restrictions, so both match fields
            // and their keys on the row are cleared.
            DataModelHelper.clearEntryField(this.getModel(), rowIndex, "ldmatchfield", "ldmatchfieldkey",
                "srcmatchfield", "srcmatchfieldkey");
        }
        this.getView().updateView("matchentry", rowIndex);
    }

    /**
     * 源过滤条件变更
     * 
     * @param newValue Object
     */
    private void srcConditionChange(final Object newValue) {
        // Passes whether the new condition is empty along with the condition field and both hidden
        // tag fields.
        DataModelHelper.clearField(ObjectUtils.isEmpty(newValue), this.getModel(), "srcfiltercondition",
            "srcfilterjson_tag", "srcfilterformula_tag");
    }

    /**
     * 修改匹配类型
     * 
     * @param newValue Object
     * @param rowIndex int
     */
    private void matchTypeChange(final Object newValue, final int rowIndex) {
        // Any match type change clears the group and both match field pairs on the row, because
        // each picker's content depends on the type.
        DataModelHelper.clearEntryField(this.getModel(), rowIndex, "matchgroup", "ldmatchfield", "ldmatchfieldkey",
            "srcmatchfield", "srcmatchfieldkey");
        this.getView().updateView("matchentry", rowIndex);
    }

    /**
     * 修改源实体时
     * 
     * @param newValue Object
     * @param oldValue Object
     */
    private void srcEntityChange(final Object newValue, final Object oldValue) {
        // A first selection, where the old value is null, is written through directly. Replacing
        // an existing value instead asks the user to confirm before the matching rules are wiped.
        if (oldValue != null) {// 更改
            final DynamicObject oldValDym = (DynamicObject)oldValue;
            final DynamicObject newValDym = (DynamicObject)newValue;
            // The map carries primary keys rather than objects, so it can be serialised into the
            // confirm dialog's custom value.
            final Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put(CommonConst.OLD_VALUE, oldValDym.getPkValue());
            // When the field is cleared, NEW_VALUE is left out of the map. On confirm, the lookup
            // then returns null and "srcentity" is set to null.
            if (newValDym != null) {
                confirmInfo.put(CommonConst.NEW_VALUE, newValDym.getPkValue());
            }
            final String msg = ResManager.loadKDString("更改“库存来源实体”将清空匹配规则的数据，确定更改？",
                "InvpQueryRuleEditPlugin_3", "scmc-invp-form");
            final ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("srcentity", this);
            // The callback id "srcentity" routes the answer to srcEntityConfirmCB, with the JSON
            // map as the custom value.
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener,
                null, SerializationUtils.toJsonString(confirmInfo));
        } else {// 新增
            this.getModel().setValue("srcentity", newValue);
        }
    }

    /**
     * 更改库存水位维度事件
     * 
     * @param newValue Object
     * @param oldValue Object
     */
    private void levelDimensionChange(final Object newValue, final Object oldValue) {
        // Same confirm flow as srcEntityChange, but under the callback id "leveldimension" and
        // with a message that warns the priority entries will be cleared as well.
        if (oldValue != null) {// 更改
            final DynamicObject oldValDym = (DynamicObject)oldValue;
            final DynamicObject newValDym = (DynamicObject)newValue;
            final Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put(CommonConst.OLD_VALUE, oldValDym.getPkValue());
            if (newValDym != null) {
                confirmInfo.put(CommonConst.NEW_VALUE, newValDym.getPkValue());
            }
            final String msg = ResManager.loadKDString("更改“库存水位维度”将清空匹配规则和取数优先级的数据，确定更改？",
                "InvpQueryRuleEditPlugin_5", "scmc-invp-form");
            final ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("leveldimension", this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener,
                null, SerializationUtils.toJsonString(confirmInfo));
        } else {// 新增
            this.getModel().setValue("leveldimension", newValue);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent closedEvent) {
        super.confirmCallBack(closedEvent);
        final String callBackId = closedEvent.getCallBackId();
        final MessageBoxResult result = closedEvent.getResult();
        // The custom value is the JSON map built in srcEntityChange or levelDimensionChange.
        final String customValue = closedEvent.getCustomVaule();
        // Callback ids other than the two confirm dialogs opened by this class fall through to the
        // default branch.
        switch (callBackId) {
            case "srcentity":
                this.srcEntityConfirmCB(result, customValue);
                break;
            case "leveldimension":
                this.levelDimensionConfirmCB(result, customValue);
                break;
            default:
                break;
        }
    }

    /**
     * 设置库存水位维度响应事件
     * 
     * @param result MessageBoxResult
     * @param customValue String
     */
    private void levelDimensionConfirmCB(final MessageBoxResult result, final String customValue) {
        // A blank custom value carries no old or new key, so neither branch could run.
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Map<Object, Object> confirmInfo = (Map<Object, Object>)SerializationUtils.fromJsonString(customValue,
            Map.class);
        // Only an explicit Yes applies the change. Every other result, including Cancel, restores
        // the old value.
        if (MessageBoxResult.Yes.equals(result)) {// 确定
            final Object newValue = confirmInfo.get(CommonConst.NEW_VALUE);
            // The value write and the entry resets are bracketed by beginInit and endInit, and the
            // view is refreshed explicitly afterwards.
            this.getModel().beginInit();
            this.getModel().setValue("leveldimension", newValue);// 库存水位维度
            // Each entry is emptied and then given one new blank row, so both grids still show a
            // single row to edit. The level entry is not touched on this path.
            this.getModel().deleteEntryData("matchentry");
            this.getModel().createNewEntryRow("matchentry");
            this.getModel().deleteEntryData("orderentry");
            this.getModel().createNewEntryRow("orderentry");
            this.getModel().endInit();
            // The whole view is refreshed because the field and both entries changed. On
            // cancel, only the restored field needs refreshing.
            this.getView().updateView();
        } else {// 取消
            final Object oldValue = confirmInfo.get(CommonConst.OLD_VALUE);
            this.getModel().beginInit();
            // The old primary key from the JSON map is written back, undoing the change that
            // triggered the confirm.
            this.getModel().setValue("leveldimension", oldValue);
            this.getModel().endInit();
            this.getView().updateView("leveldimension");
        }
    }

    /**
     * 设置来源实体响应事件
     * 
     * @param result MessageBoxResult
     * @param customValue String
     */
    private void srcEntityConfirmCB(final MessageBoxResult result, final String customValue) {
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        @SuppressWarnings("unchecked")
        final Map<Object, Object> confirmInfo = (Map<Object, Object>)SerializationUtils.fromJsonString(customValue,
            Map.class);
        // Confirming a new source entity resets everything built from the old entity's fields: the
        // source field, the filter and its tags, both entries, and the level source fields.
        if (MessageBoxResult.Yes.equals(result)) {// 确定
            final Object newValue = confirmInfo.get(CommonConst.NEW_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue("srcentity", newValue);
            DataModelHelper.clearField(getModel(), "srcfield", "srcfieldkey", "srcfiltercondition",
                "srcfilterjson_tag", "srcfilterformula_tag");
            this.getModel().deleteEntryData("matchentry");
            this.getModel().createNewEntryRow("matchentry");
            this.getModel().deleteEntryData("orderentry");
            this.getModel().createNewEntryRow("orderentry");
            // Level entry rows are kept with their labels and keys. Only their entity-specific
            // source fields are emptied.
            clearLevelEntryFields();
            this.getModel().endInit();
            this.getView().updateView();
        } else {// 取消
            final Object oldValue = confirmInfo.get(CommonConst.OLD_VALUE);
            this.getModel().beginInit();
            this.getModel().setValue("srcentity", oldValue);
            this.getModel().endInit();
            // On cancel, only "srcentity" is refreshed, because only that field was restored.
            this.getView().updateView("srcentity");
        }
    }

    /**
     * 
     * 打开字段树表单(水位维度)
     */
    private void clickLevelSrcField() {
        // Unlike the other pickers, this one gives no tip when no source entity is chosen and
        // simply does nothing.
        final IDataModel model = this.getModel();
        final DynamicObject entityObj = model.getDataEntity().getDynamicObject("srcentity");
        if (null != entityObj) {
            final int rowIdx = model.getEntryCurrentRowIndex("levelentity");
            // The row's "levelkey" selects which of the source entity's fields are offered: combo
            // fields for "mainplantype", plan-dimension basedata fields for "dimension". Any other
            // key leaves the list empty.
            final String levelKey = (String)model.getValue("levelkey", rowIdx);
            final String entityNumber = entityObj.getString("number");
            final MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
            final Map<String, IDataEntityProperty> fields = type.getAllFields();
            final List<String> nodeFields = new ArrayList<>(16);
            for (final Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
                final IDataEntityProperty propertyType = entry.getValue();
                if ("mainplantype".equals(levelKey) && isComboPropType(propertyType)) {
                    nodeFields.add(entry.getKey());
                } else if ("dimension".equals(levelKey)) {
                    if (propertyType instanceof BasedataProp) {
                        // Only basedata fields that reference "msplan_plan_dimension" qualify as
                        // dimension sources.
                        if ("msplan_plan_dimension".equals(((BasedataProp)propertyType).getBaseEntityId())) {
                            nodeFields.add(entry.getKey());
                        }
                    }
                }
            }
            // The collected field keys are handed to the tree form as a FilterStrategy, with
            // "levelsrcfield" as the key closedCallBack uses to store the choice.
            final FilterStrategy filterStrategy = new FilterStrategy(nodeFields);
            FormShowHelper.showBillColsTreeForm(this, entityNumber, rowIdx, filterStrategy, null, false, false,
                "levelsrcfield");
        }

    }

    @Override
    public void tabSelected(final TabSelectEvent evt) {
        final String tabKey = evt.getTabKey();
        // Seeding happens only when the level entry is empty, so revisiting the tab does not add
        // duplicate rows.
        if ("leveltab".equals(tabKey)) {
            final IDataModel model = this.getModel();
            final DynamicObjectCollection levelEntry = model.getEntryEntity("levelentity");
            if (levelEntry.isEmpty()) {
                addLevelEntry();
            }
        }
    }

    /**
     * 判断属性类型是不是下拉相关类型
     */
    private boolean isComboPropType(final IDataEntityProperty propertyType) {
        // These types are checked before ComboProp, so any of them that derive from ComboProp are
        // still rejected. Only other ComboProp fields count as combo sources.
        if (propertyType instanceof BillStatusProp || propertyType instanceof CheckboxGroupProp
            || propertyType instanceof ItemClassTypeProp || propertyType instanceof MulComboProp) {
            return false;
        } else if (propertyType instanceof ComboProp) {
            return true;
        }
        return false;
    }

    /**
     * 新增水位维度分录
     */
    private void addLevelEntry() {
        final IDataModel model = this.getModel();
        // The two arrays are parallel by index. Row 0 is the plan-type row with key "mainplantype"
        // and row 1 is the level-dimension row with key "dimension", matching the keys
        // clickLevelSrcField tests.
        final TableValueSetter vs = new TableValueSetter();
        final String[] levelField = new String[2];
        levelField[0] =
            ResManager.loadKDString("计划类型", "INVP-D-070180", "scmc-invp-form");
        levelField[1] =
            ResManager.loadKDString("库存水位维度", "INVP-D-014403", "scmc-invp-form");
        vs.addField("levelfield", levelField);
        vs.addField("levelkey", new String[] {"mainplantype", "dimension"});
        ((AbstractFormDataModel)model).batchCreateNewEntryRow("levelentity", vs);
        // The rows are created in bulk through the AbstractFormDataModel cast, which throws
        // ClassCastException for another model type, and the entry grid is refreshed afterwards.
        this.getView().updateView("levelentity");
    }

    /**
     * 清水位维度分录字段数据
     */
    private void clearLevelEntryFields() {
        final IDataModel model = this.getModel();
        final DynamicObjectCollection entryCol = model.getEntryEntity("levelentity");
        // Clears the source field and key on every existing row, while the row labels and
        // "levelkey" values stay in place.
        for (int i = 0; i < entryCol.size(); i++) {
            model.setValue("levelsrcfield", null, i);
            model.setValue("levelsrckey", null, i);
        }
    }

}
