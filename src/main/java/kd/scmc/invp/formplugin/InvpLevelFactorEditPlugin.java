/*
 * Manages the level-factor form, whose "entryentity" rows each link a plan type to a related
 * entity and one of that entity's fields. After loading, it locks the header plan-type switches
 * and the editable columns of preset rows. Clicking "relfield" opens a field picker for the row's
 * related entity, and closedCallBack writes the chosen field into "relfield" and "relfieldkey".
 * Switching a plan-type header field on adds one row for each entry of
 * InvpLevelFactorConst.RELENTITY_ARRAY. Switching it off deletes every row of that plan type, and
 * clearing "relfield" also clears "relfieldkey".
 */
package kd.scmc.invp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.scmc.invp.business.strategy.FilterStrategy;
import kd.scmc.invp.common.consts.InvpLevelFactorConst;
import kd.scmc.invp.common.helper.DataModelHelper;
import kd.scmc.invp.common.helper.FormShowHelper;
import kd.scmc.invp.common.helper.PlanTypeHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;

public class InvpLevelFactorEditPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering the click listener routes "relfield" clicks to click(), which opens the
        // picker.
        addClickListeners("relfield");
    }

    @Override
    public void afterLoadData(EventObject e) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        // 记录预置行的行号
        Set<Integer> presetRowIndexes = new HashSet<>(entryRows.size());
        // 记录预置行的计划类型对应禁用编辑的单据头字段
        Set<String> planTypeFlags = new HashSet<>(10);
        // The index counts every row, preset or not, so each stored index matches the row position
        // that the row-level setEnable expects.
        int index = 0;
        for (DynamicObject entryEntity : entryRows) {
            String planType = entryEntity.getString("plantype");
            if (entryEntity.getBoolean("entrypreset")) {
                presetRowIndexes.add(index);
                // Each preset row's plan type code picks the header switch that must stay locked;
                // other codes lock no header field, but the row itself is still locked. Two preset
                // rows with "A" give the single flag "isreorderpoint", because the set drops
                // duplicates.
                switch (planType) {
                    case "A":
                        planTypeFlags.add("isreorderpoint");
                        break;
                    case "B":
                        planTypeFlags.add("ismaxandmin");
                        break;
                    case "D":
                        planTypeFlags.add("isfixedperiod");
                        break;
                    case "E":
                        planTypeFlags.add("isbatch");
                        break;
                    case "C":
                        planTypeFlags.add("isbalanceinv");
                        break;
                    default:
                        break;
                }
            }
            index++;
        }
        // 禁用前面已经记录的字段
        setFieldsEnable(planTypeFlags, presetRowIndexes);
    }

    /**
     * Disables all collected header fields in one call, then the four factor columns of each
     * collected row. Empty sets are skipped, so no setEnable call is made with nothing to disable.
     */
    private void setFieldsEnable(Set<String> fields, Set<Integer> rowIndexes) {

        IFormView view = this.getView();
        if (!fields.isEmpty()) {
            view.setEnable(Boolean.FALSE, fields.toArray(new String[0]));
        }
        if (!rowIndexes.isEmpty()) {
            for (int index : rowIndexes) {
                // This overload takes a row index, so only that row's cells are locked and other
                // rows stay editable.
                view.setEnable(Boolean.FALSE, index, "relfield"
                    , "isshow", "islock", "ismustinput");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        // Only "relfield" is handled; clicks on other registered controls fall through with no
        // effect.
        switch (fieldKey) {
            case "relfield":
                clickRelField();
                break;
            default:
                break;
        }
    }

    /**
     * 参与要素的关联表字段处理
     */
    private void clickRelField() {
        // A row without a related entity opens nothing; otherwise its number decides which
        // dialog opens. The chosen field comes back in closedCallBack under the action id
        // "relfield".
        int rowIdx = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject relentity = (DynamicObject) this.getModel().getValue("relentity", rowIdx);
        if (relentity == null) {
            return;
        }
        String entityNumber = relentity.getString("number");

        if ("invp_invlevel".equals(entityNumber)) {
            // 选择的是要素设置表需要特殊处理下
            FilterStrategy filterStrategy = new FilterStrategy(getFields());
            // For "invp_invlevel" the picker is limited by a FilterStrategy built from the field
            // keys that getFields reads. Other entities open the entry-aware column tree without a
            // filter.
            FormShowHelper.showBillColsTreeForm(this, entityNumber, rowIdx, filterStrategy
                    , null, false, true, "relfield");
        } else {
            FormShowHelper.showColTreeFormWithEntry(this, entityNumber, rowIdx, false
                    , "relfield", null);
        }
    }

    /**
     * Loads the runtime form metadata of "invp_invlevel" and collects the keys of controls placed
     * directly inside the "invlevelinfo" fieldset panel. Nested containers are not searched. The
     * HashSet removes duplicate keys, so the order of the returned list is not defined.
     */
    private List<String> getFields() {
        Set<String> fieldSet = new HashSet<>(24);
        String id = MetadataDao.getIdByNumber("invp_invlevel", MetaCategory.Form);
        FormMetadata metadata = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> items = metadata.getItems();
        for (ControlAp item : items) {
            String key = item.getKey();
            if ("invlevelinfo".equals(key)) {
                // The cast requires the "invlevelinfo" control to be a FieldsetPanelAp; any other
                // control type throws ClassCastException.
                List<ControlAp<?>> fieldAp = ((FieldsetPanelAp) item).getItems();
                for (ControlAp field : fieldAp) {
                    fieldSet.add(field.getKey());
                }
            }
        }
        return fieldSet.stream().collect(Collectors.toList());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        String returnData = (String) evt.getReturnData();
        IDataModel dataModel = this.getModel();
        IPageCache pageCache = getPageCache();
        // A dialog closed without a selection returns null data, so the entry is left unchanged.
        if (actionId != null && returnData != null) {
            switch (actionId) {
                case "relfield":
                    // The helper uses the page cache to find the target row, then fills the
                    // display field "relfield" and its key field "relfieldkey".
                    FormShowHelper.closeCallSetEntryField(dataModel, pageCache, returnData
                        , "relfield", "relfieldkey");
                    break;
                default:
                    break;
            }
        } else {
            return;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is used, so the row index and value come from that
        // single change.
        int rowIdx = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        switch (propertyName) {
            case "relfield":
                // 对应字段被清空时，同时清空对应字段标识
                relFieldChange(newValue, rowIdx);
                break;
            case "isreorderpoint":
            case "ismaxandmin":
            case "isbalanceinv":
            case "isfixedperiod":
            case "isbatch":
                // 自动新增或删除对应的多个狭义业务对象
                mainPlanTypeChange(propertyName, newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 当变更计划类型字段为是的时候，自动添加狭义业务对象到“参与要素字段下”；为否时删除该计划类型的行
     *
     * @param propertyName 发生变更的字段名称，即计划类型各字段名称
     * @param newValue     变更后的值
     */
    private void mainPlanTypeChange(String propertyName, Object newValue) {
        // 参与要素的计划类型
        String planType = PlanTypeHelper.findPlanType(propertyName);
        // The plan-type switches are boolean fields, so the new value is cast directly to decide
        // between adding and deleting rows.
        if ((boolean) newValue) {
            // batchCreateNewEntryRow returns the indexes of the new rows in order, so rowIdxs[i]
            // is paired with RELENTITY_ARRAY[i].
            int[] rowIdxs = this.getModel().batchCreateNewEntryRow("entryentity"
                    , InvpLevelFactorConst.RELENTITY_ARRAY.length);
            for (int i = 0; i < InvpLevelFactorConst.RELENTITY_ARRAY.length; i++) {
                String entity = InvpLevelFactorConst.RELENTITY_ARRAY[i];
                int rowIdx = rowIdxs[i];
                this.getModel().setValue("plantype", planType, rowIdx);
                this.getModel().setValue("relentity", entity, rowIdx);
            }
        } else {
            // 收集带有这个计划类型的行号
            List<Integer> rowIdxList = new ArrayList<>(2);
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (planType.equals(row.getString("plantype"))) {
                    rowIdxList.add(i);
                }
            }
            // 批量删除带有这个计划类型的行
            if (!rowIdxList.isEmpty()) {
                this.getModel().deleteEntryRows("entryentity", ArrayUtils.toPrimitive(rowIdxList.toArray(new Integer[0])));
            }
        }
    }

    /**
     * 对应字段被清空时，同时清空对应字段标识。
     *
     * @param newValue 变更后的值
     * @param rowIdx   变更的行号
     */
    private void relFieldChange(Object newValue, int rowIdx) {
        // 变更成为空，清空对应的字段值
        if (ObjectUtils.isEmpty(newValue)) {
            DataModelHelper.clearEntryField(getModel(), rowIdx, new String[]{"relfieldkey"});
        }
    }
}
