/*
 * Form plugin for editing an inventory level record. It recalculates planning quantities as fields
 * change, asks for confirmation before clearing data, and narrows F7 lookups. propertyChanged
 * sends each edited field to a handler, and which handler runs depends on the main plan type (D, A
 * or B). Handlers chain through further property-change events except where a write is wrapped in
 * beginInit/endInit. Plan-type and dimension changes only open a confirm dialog that carries the
 * old value as JSON. confirmCallBack then either clears the affected panel or quietly restores
 * that value, and both paths reapply field visibility through setDimensionFields or
 * setPlanTypeFields.
 */
package kd.scmc.invp.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;
import kd.scmc.invp.common.consts.InvLevelConstants;
import kd.scmc.invp.common.consts.InventoryDimension;
import kd.scmc.invp.common.helper.FormUtil;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;

/**
 * 库存水位编辑界面插件
 *
 */
public class InvpInvLevelEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by confirmCallBack, which logs any failure here before rethrowing it as a generic
     * business exception.
     */
    private static final Log logger = LogFactory.getLog(InvpInvLevelEditPlugin.class);

    /**
     * Scale for the divisions in the back-calculations; calMax and calMin pass the literal 2
     * instead, so changing this constant alone makes the two directions round differently.
     */
    private static final int PRECISION = 2;

    /**
     * Runs once the record is bound. It shows only the fields for the loaded dimension and plan
     * type, so a reopened record looks the same as it did while being edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
        setDimensionFields(dimension);
        String planType = (String) getModel().getValue("mainplantype");
        setPlanTypeFields(planType);

    }

    /**
     * Operations such as save can rebuild the view, so plan-type visibility is reapplied
     * afterwards; dimension visibility is not reapplied here.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String planType = (String) getModel().getValue("mainplantype");
        setPlanTypeFields(planType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is examined; when several rows change in one event, the rest
        // do not drive any recalculation.
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        IDataModel model = this.getModel();
        // Skips events where nothing really changed, including null to null; BigDecimal.equals
        // also compares scale, so 1.0 to 1.00 still counts as a change.
        if ((newValue != null && newValue.equals(oldValue)) || (newValue == null && oldValue == null)) {
            return;
        }
        String propName = e.getProperty().getName();
        // Read after the model already holds the new value, so during a plan-type change this is
        // the new type, not the one being replaced.
        String planType = (String) getModel().getValue("mainplantype");
        switch (propName) {
            // The new plan type stays in the model while the confirm dialog is open; cancelling
            // restores the old one in confirmCallBack.
            case "mainplantype":
                planTypeChange(oldValue, newValue);
                break;
            case "dimension":
                dimensionChange(oldValue, newValue);
                break;
            case "bd_materialgroupstandard":
                materialGroupStandChange(oldValue, newValue);
                break;
            case "bd_materialgroup":
                materialGroupChange(oldValue, newValue);
                break;
            // Keeps plangroup in step with the chosen planner's operator group.
            case "planner":
                plannerChange(oldValue, newValue);
                break;
            case "supplytype":
                // 供货类型变动，清空供货日期
                supplyTypeChange(oldValue, newValue);
                break;
            // 自动计算订货周期
            case "supplyday":
                // calOrderPeriod writes orderperiod without beginInit, so that write comes back
                // through the orderperiod case below and refreshes tgtinvdays.
                if ("D".equals(planType)) {
                    calOrderPeriod();
                }
                break;
            // 目标库存天数=安全库存天数+订单提前期+订货周期
            // 紧急库存天数=安全库存天数+订单提前期
            case "safeinvdays":
                if ("D".equals(planType)) {
                    calUrgentInvDays();
                    calTarInvDays();
                }
                break;
            // 目标库存天数=安全库存天数+订单提前期+订货周期
            // 紧急库存天数=安全库存天数+订单提前期
            case "leadtime":
                // Under D both derived day counts are refreshed. Under A the reorder point is
                // refreshed, and under B the minimum is refreshed, but only when dailyconsume is
                // non-zero.
                if ("D".equals(planType)) {
                    calUrgentInvDays();
                    calTarInvDays();
                    // 补货点=日需求量*订单提前期+安全库存
                } else if ("A".equals(planType)) {
                    calReOrder();
                    // 最小水位=订单提前期*日需求量+安全库存
                } else if ("B".equals(planType)) {
                    calMin(model, true);
                }
                break;
            // 目标库存天数=安全库存天数+订单提前期+订货周期
            case "orderperiod":
                if ("D".equals(planType)) {
                    calTarInvDays();
                }
                break;
            // 补货点=日需求量*订单提前期+安全库存
            // 最小水位=订单提前期*日需求量+安全库存
            // 最大水位=目标库存天数*日需求量
            case "dailyconsume":
                if ("A".equals(planType)) {
                    calReOrder();
                } else if ("B".equals(planType)) {
                    // calMax runs before calMin, and both write inside init mode, so the max and
                    // min cases below are not re-entered to back-calculate the very inputs that
                    // were just used.
                    calMax(model);
                    calMin(model, false);
                }
                break;

            // 补货点=日需求量*订单提前期+安全库存
            // 最小水位=订单提前期*日需求量+安全库存
            case "safeinv":
                if ("A".equals(planType)) {
                    calReOrder();
                } else if ("B".equals(planType)) {
                    calMin(model, false);
                }
                break;
            // 订单提前期=加工处理时间+运输时间+收货周期
            // 紧急库存天数=安全库存天数+订单提前期
            // 目标库存天数=安全库存天数+订单提前期+订货周期
            case "preprocessingtime":
            // All three times feed leadtime through calcLeadTime. Its unwrapped write re-enters
            // the leadtime case, so for example under A a change of deliverytime also updates
            // reorder.
            case "deliverytime":
            case "postprocessingtime":
                calcLeadTime();
                break;
            // 最大水位=目标库存天数*日需求量
            case "tgtinvdays":
                if ("B".equals(planType)) {
                    calMax(model);
                }
                break;
            // Editing max or min by hand under B solves the formula backwards for one of its
            // inputs instead of overwriting the typed value.
            case "max":
                if ("B".equals(planType)) {
                    calDailyConsumeAndTgtInvDays(model);
                }
                break;
            case "min":
                if ("B".equals(planType)) {
                    calSafeInvAndLeadTimeAndDailyConsume(model);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 补货点=日需求量*订单提前期+安全库存
     */
    private void calReOrder() {

        // Example: dailyconsume 10, leadtime 3 and safeinv 20 give reorder 10*3+20 = 50. No
        // rounding is applied, and no handler listens on reorder, so the chain ends here.
        BigDecimal dailyConsume = (BigDecimal) getModel().getValue("dailyconsume");
        // 日需求量为零时不计算
        if (dailyConsume.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal leadTime = (BigDecimal) getModel().getValue("leadtime");
        BigDecimal safeInv = (BigDecimal) getModel().getValue("safeinv");
        BigDecimal reOrder = dailyConsume.multiply(leadTime).add(safeInv);
        getModel().setValue("reorder", reOrder);
    }

    /**
     * 订单提前期=加工处理时间+运输时间+收货周期
     */
    private void calcLeadTime() {
        // Example: 1 + 2 + 0.5 gives leadtime 3.5. The write is not wrapped in init mode, so the
        // leadtime case then recalculates the values that depend on it for the current plan type.
        BigDecimal preProcessTime = (BigDecimal) getModel().getValue("preprocessingtime");
        BigDecimal deliveryTime = (BigDecimal) getModel().getValue("deliverytime");
        BigDecimal postProcessTime = (BigDecimal) getModel().getValue("postprocessingtime");
        BigDecimal leadTime = preProcessTime.add(deliveryTime).add(postProcessTime);
        getModel().setValue("leadtime", leadTime);
    }

    /**
     * 目标库存天数=安全库存天数+订单提前期+订货周期
     */
    private void calTarInvDays() {
        // Example: safeinvdays 5, leadtime 3 and orderperiod 7 give tgtinvdays 15. This is reached
        // only under D, where the tgtinvdays case does nothing further.
        BigDecimal safeInvDays = (BigDecimal) getModel().getValue("safeinvdays");
        BigDecimal leadTime = (BigDecimal) getModel().getValue("leadtime");
        BigDecimal orderPeriod = (BigDecimal) getModel().getValue("orderperiod");
        BigDecimal tarInvDays = safeInvDays.add(leadTime).add(orderPeriod);
        getModel().setValue("tgtinvdays", tarInvDays);
    }

    /**
     * 紧急库存天数=安全库存天数+订单提前期
     */
    private void calUrgentInvDays() {
        // Example: safeinvdays 5 and leadtime 3 give urgentinvdays 8.
        BigDecimal safeInvDays = (BigDecimal) getModel().getValue("safeinvdays");
        BigDecimal leadTime = (BigDecimal) getModel().getValue("leadtime");
        BigDecimal urgentInvDays = safeInvDays.add(leadTime);
        getModel().setValue("urgentinvdays", urgentInvDays);
    }

    /**
     * 自动计算订货周期
     *
     */
    public void calOrderPeriod() {
        // supplyday is a multi-select base-data field; each element holds the referenced record
        // under fbasedataid, whose integer value is read below.
        MulBasedataDynamicObjectCollection supplyDays = (MulBasedataDynamicObjectCollection) getModel()
                .getValue("supplyday");
        String supplyType = (String) getModel().getValue("supplytype");
        // 清空供货日期的处理逻辑
        if (supplyDays == null || supplyDays.isEmpty()) {
            getModel().setValue("orderperiod", null);
            return;
        }
        List<Integer> supplyDayList = supplyDays.stream()
                .map(supplyDay -> supplyDay.getDynamicObject("fbasedataid").getInt("value")).collect(Collectors.toList());
        // 集合排序
        supplyDayList.sort(Comparator.comparingInt(obj -> obj));
        int orderPeriod = InvPlanHelper.getOrderPeriod(supplyDayList, supplyType);
        // The helper returns an int, so scale 0 only fixes the stored form and never rounds.
        getModel().setValue("orderperiod", new BigDecimal(orderPeriod).setScale(0));

    }

    /**
     * 最大水位=目标库存天数*日需求量
     *
     * @param model 模型
     */
    private void calMax(IDataModel model) {
        BigDecimal dailyConsume = (BigDecimal) model.getValue("dailyconsume");
        BigDecimal tgtInvDays = (BigDecimal) model.getValue("tgtinvdays");
        // Init mode keeps this write from firing the max case, which would otherwise
        // back-calculate dailyconsume or tgtinvdays. Because the write is silent, updateView is
        // needed to refresh the control.
        model.beginInit();
        // Example: tgtinvdays 15 and dailyconsume 12.345 give 185.175, which HALF_UP at scale 2
        // stores as 185.18.
        model.setValue("max", tgtInvDays.multiply(dailyConsume).setScale(2, RoundingMode.HALF_UP));
        model.endInit();

        getView().updateView("max");

    }

    /**
     * 最小水位=订单提前期*日需求量+安全库存
     *
     * @param model          模型
     * @param largeThanZero  是否要求日需求量不为零
     */
    private void calMin(IDataModel model, boolean largeThanZero) {
        BigDecimal leadTime = (BigDecimal) model.getValue("leadtime");
        BigDecimal dailyConsume = (BigDecimal) model.getValue("dailyconsume");
        BigDecimal safeInv = (BigDecimal) model.getValue("safeinv");
        // Same as "not largeThanZero, or dailyconsume non-zero": the leadtime path skips a zero
        // daily demand, while the other callers always write. Example: leadtime 3, dailyconsume 10
        // and safeinv 20 give min 50.00.
        if ((largeThanZero && dailyConsume.compareTo(BigDecimal.ZERO) != 0) || !largeThanZero) {
            model.beginInit();
            model.setValue("min", leadTime.multiply(dailyConsume).add(safeInv).setScale(2, RoundingMode.HALF_UP));
            model.endInit();

            getView().updateView("min");
        }

    }

    /**
     * 最大水位=目标库存天数*日需求量
     *
     * @param model 模型
     */
    private void calDailyConsumeAndTgtInvDays(IDataModel model) {
        BigDecimal max = (BigDecimal) model.getValue("max");
        BigDecimal tgtInvDays = (BigDecimal) model.getValue("tgtinvdays");
        BigDecimal dailyConsume = (BigDecimal) model.getValue("dailyconsume");
        // Writes inside init mode, so the solved value does not trigger calMax or calMin; min is
        // therefore not refreshed from a changed dailyconsume.
        model.beginInit();
        // A non-zero tgtinvdays always wins: dailyconsume = max / tgtinvdays, for example 100 / 15
        // = 6.67. Only when tgtinvdays is zero and dailyconsume is not is tgtinvdays solved
        // instead. When both are zero nothing changes.
        if (tgtInvDays.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("dailyconsume", max.divide(tgtInvDays, PRECISION, RoundingMode.HALF_UP));
            getView().updateView("dailyconsume");

        } else if (tgtInvDays.compareTo(BigDecimal.ZERO) == 0 && dailyConsume.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("tgtinvdays", max.divide(dailyConsume, PRECISION, RoundingMode.HALF_UP));
            getView().updateView("tgtinvdays");
        }
        model.endInit();
    }

    /**
     * 最小水位=订单提前期*日需求量+安全库存
     *
     * @param model 模型
     */
    private void calSafeInvAndLeadTimeAndDailyConsume(IDataModel model) {
        BigDecimal min = (BigDecimal) model.getValue("min");
        BigDecimal leadTime = (BigDecimal) model.getValue("leadtime");
        BigDecimal dailyConsume = (BigDecimal) model.getValue("dailyconsume");
        BigDecimal safeInv = (BigDecimal) model.getValue("safeinv");
        model.beginInit();
        // Picks the single unknown by which inputs are zero. If safeinv is zero and the others are
        // not, safeinv = min - leadtime*dailyconsume; for example 50 - 3*10 = 20.00.
        if (safeInv.compareTo(BigDecimal.ZERO) == 0 && leadTime.compareTo(BigDecimal.ZERO) != 0
                && dailyConsume.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("safeinv", min.subtract(leadTime.multiply(dailyConsume)).setScale(PRECISION, RoundingMode.HALF_UP));
            getView().updateView("safeinv");
        } else if (leadTime.compareTo(BigDecimal.ZERO) == 0 && safeInv.compareTo(BigDecimal.ZERO) != 0
                && dailyConsume.compareTo(BigDecimal.ZERO) != 0) {

            model.setValue("leadtime", min.subtract(safeInv).divide(dailyConsume, PRECISION, RoundingMode.HALF_UP));
            getView().updateView("leadtime");

        } else if (safeInv.compareTo(BigDecimal.ZERO) != 0 && leadTime.compareTo(BigDecimal.ZERO) != 0) {
            model.setValue("dailyconsume", min.subtract(safeInv).divide(leadTime, PRECISION, RoundingMode.HALF_UP));
            getView().updateView("dailyconsume");
        }
        model.endInit();
    }

    /**
     * 计划员下拉框变化处理
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    private void plannerChange(Object oldValue, Object newValue) {
        // Clearing the planner clears the plan group; otherwise the group is set by id from the
        // planner's operatorgrpid.
        if (newValue == null) {
            getModel().setValue("plangroup", null);
        } else {
            DynamicObject planner = (DynamicObject) newValue;
            getModel().setItemValueByID("plangroup", planner.getLong("operatorgrpid"));
        }
    }

    /**
     * 物料分组下拉框变化处理
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    private void materialGroupChange(Object oldValue, Object newValue) {
        // A material chosen under the previous group may no longer belong to it, so it is cleared.
        getModel().setValue("bd_material", null);
    }

    /**
     * 物料分组标准下拉框变化处理
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    private void materialGroupStandChange(Object oldValue, Object newValue) {
        // This write is not in init mode, so when a group was set it re-enters the
        // bd_materialgroup case and clears the material as well.
        getModel().setValue("bd_materialgroup", null);
    }

    /**
     * 库存水位维度下拉框变化处理
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    private void dimensionChange(Object oldValue, Object newValue) {
        // 重设维度字段可见性
        DynamicObject dimension = (DynamicObject) newValue;

        // Confirmation is needed only when replacing an existing dimension. The primary key is
        // stored as a string and converted back to Long in confirmCallBack if the user cancels. A
        // first selection just reveals the fields.
        if (oldValue != null) {
            Map<Object, Object> params = new HashMap<>(2);
            params.put(CommonConst.OLD_VALUE, ((DynamicObject) oldValue).getPkValue().toString());
            params.put("propName", "dimension");
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("dimension", this);
            String message = ResManager.loadKDString("更改“库存水位维度”将清空水位信息的数据，确定更改？", "InvpInvLevelBasePlugin_2",
                    "scmc-invp-form");
            getView().showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
                    SerializationUtils.toJsonString(params));

        } else {
            setDimensionFields(dimension);
        }
    }

    /**
     * 只显现维度的基础资料
     *
     * @param levelDimenSion 库存水位维度视图
     */
    private void setDimensionFields(DynamicObject levelDimenSion) {
        // 先重设可见性
        InvpLevelFactorHelper.hideFields(this.getView(), InvLevelConstants.DIMENSION_FIELDS, Collections.emptyList(),
                Collections.emptyList());
        // 根据不同维度设置
        List<MrpMaterialGroupStandardHelper.InvpInvDimensionEntry> entryList = MrpMaterialGroupStandardHelper.getInventoryDimension(levelDimenSion);
        for (MrpMaterialGroupStandardHelper.InvpInvDimensionEntry entry : entryList) {
            String entityNumber = entry.getAssociationobject();
            String fieldName = entry.getDimensionname();
            FieldEdit baseDataEdit = this.getControl(entityNumber);
            // An entry whose associated entity has no control on this form gets a tip naming the
            // dimension and is skipped; the remaining entries are still processed.
            if (baseDataEdit == null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("库存水位信息不支持%s的维度，请重新设置",
                        "InventoryLevelBasePlugin_4", "scmc-invp-form"), fieldName));
                continue;
            }

            baseDataEdit.setCaption(new LocaleString(fieldName));
            baseDataEdit.setMustInput(true);
            getView().setEnable(true, entityNumber);
            getView().setVisible(true, entityNumber);
        }
    }

    /**
     * 供货类型下拉框变化处理
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    private void supplyTypeChange(Object oldValue, Object newValue) {
        // Clearing supplyday re-enters the supplyday case, which under D clears orderperiod in
        // turn.
        getModel().setValue("supplyday", null);
    }

    /**
     * 计划类型下拉框变化处理
     *
     * @param oldValue 老值
     * @param newValue 新值
     */
    private void planTypeChange(Object oldValue, Object newValue) {
        // Both the raw old and new values go into the dialog's custom value; only the old value
        // and propName are read back when the user cancels.
        Map<Object, Object> confirmInfo = new HashMap<>(16);
        confirmInfo.put(CommonConst.NEW_VALUE, newValue);
        confirmInfo.put(CommonConst.OLD_VALUE, oldValue);
        confirmInfo.put("propName", "mainplantype");
        String msg = ResManager.loadKDString("更改“计划类型”将清空库存水位因子数据，确定更改？", "InvpInvLevelBasePlugin_3",
                "scmc-invp-form");
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("mainplantype", this);
        getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBackListener, null,
                SerializationUtils.toJsonString(confirmInfo));

    }

    /**
     * Only MessageBoxResult.Yes applies the change; any other result restores the previous value.
     * The restore runs in init mode, so it does not reopen the dialog or trigger recalculation,
     * and updateView then shows the restored value.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        try {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            Map<String, Object> customMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(messageBoxClosedEvent.getCustomVaule(), Map.class);
            Object oldValue;
            String propName;
            String callBackId = messageBoxClosedEvent.getCallBackId();
            Container levelInfoPanel;
            if (result == MessageBoxResult.Yes) {
                switch (callBackId) {
                    case "mainplantype":
                        // Every control in the level-info panel that is bound to a model property
                        // is cleared. Controls without a property, such as labels, are skipped,
                        // because setting them would fail.
                        levelInfoPanel = this.getControl("invlevelinfo");
                        for (Control item : levelInfoPanel.getItems()) {
                            IDataEntityProperty property = getModel().getDataEntityType().findProperty(item.getKey());
                            if (property != null) {
                                getModel().setValue(item.getKey(), null);
                            }
                        }
                        String planType = (String) getModel().getValue("mainplantype");
                        setPlanTypeFields(planType);
                        break;
                    case "dimension":
                        // Same clearing for the base-info panel after a dimension change, followed
                        // by re-deriving the visible dimension fields from the new dimension.
                        Container dimensionPanel = this.getControl("fs_baseinfo1");
                        for (Control item : dimensionPanel.getItems()) {
                            IDataEntityProperty property = getModel().getDataEntityType().findProperty(item.getKey());
                            if (property != null) {
                                getModel().setValue(item.getKey(), null);
                            }
                        }

                        DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
                        setDimensionFields(dimension);
                        break;
                    default:
                        break;
                }
            } else {
                oldValue = customMap.get(CommonConst.OLD_VALUE);
                propName = (String) customMap.get("propName");
                switch (callBackId) {
                    case "dimension":
                        // The dimension's key was serialised as a string, so it is converted back
                        // to Long to set the base-data field by id; the plan type is restored as
                        // the string it was.
                        oldValue = Long.valueOf((String) oldValue);
                        break;
                    default:
                        break;
                }
                getModel().beginInit();
                getModel().setValue(propName, oldValue);
                getModel().endInit();
                this.getView().updateView(propName);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("出现未知异常，请与管理员联系。", "InvpCommonMsg", "scmc-invp-form"));
        }
    }

    /**
     * 设置字段可见性
     *
     * @param newPlanType 新计划类型
     */
    private void setPlanTypeFields(String newPlanType) {
        // Takes the set of fields allowed for the plan type and passes it, with every key in the
        // level-info panel, to InvpLevelFactorHelper.hideFields, which decides the final
        // visibility of that panel.
        Set<String> showFields = InvpLevelFactorHelper.showFields(this.getView(), newPlanType);
        // 当前面板中的所有字段
        List<Control> invLevelInfos = ((Container) this.getView().getControl("invlevelinfo")).getItems();
        List<String> invLevelInfoKey = new ArrayList<>(invLevelInfos.size());
        for (Control invLevelInfo : invLevelInfos) {
            invLevelInfoKey.add(invLevelInfo.getKey());
        }
        InvpLevelFactorHelper.hideFields(this.getView(), invLevelInfoKey, new ArrayList<>(), showFields);
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers lookup handling for nine fields. Only six have a case in beforeF7Select
        // (createorg's adds nothing); dimension, bd_materialgroupstandard and bos_org fall to the
        // default.
        FormUtil.addF7Listener(this, "planner", "dimension", "bd_materialgroupstandard", "bd_materialgroup",
                "bd_material", "bos_org", "bd_warehouse", "supplyday", "createorg");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String propName = evt.getProperty().getName();
        switch (propName) {
            case "createorg":
                beforeCreateOrgSelect(evt);
                break;
            case "planner":
                beforePlannerSelect(evt);
                break;
            case "bd_warehouse":
                beforeWarehouseSelect(evt);
                break;
            case "bd_materialgroup":
                beforeMaterialGroupSelect(evt);
                break;
            case "bd_material":
                // filter materialGroup
                beforeMaterialSelect(evt);
                break;
            case "supplyday":
                beforeSupplyDaySelect(evt);
                break;
            default:
                break;
        }

    }

    private void beforeSupplyDaySelect(BeforeF7SelectEvent evt) {
        // Only supply days of the currently selected supply type can be picked, which matches
        // supplyTypeChange clearing the days whenever the type changes.
        String supplyType = (String) getModel().getValue("supplytype");
        QFilter filter = new QFilter("supplytype", "=", supplyType);
        evt.getCustomQFilters().add(filter);

    }

    private void beforeMaterialSelect(BeforeF7SelectEvent evt) {
        DynamicObject bosOrg = (DynamicObject) getModel().getValue("bos_org");
        // The always-false 1 != 1 filter leaves the lookup empty until an organization is chosen;
        // otherwise materials are limited to those the organization may use as base data.
        if (bosOrg == null) {
            QFilter filter = new QFilter("1", "!=", "1", true);
            evt.getCustomQFilters().add(filter);
        } else {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", bosOrg.getLong("id"));
            evt.getCustomQFilters().add(baseDataFilter);
        }
        Object dimensionId = ((DynamicObject) getModel().getValue("dimension")).getPkValue();
        InventoryDimension dim = new InventoryDimension(dimensionId);
        Map<String, String> entityToNameMap = dim.getEntityToNameMap();
        // The group restriction applies only when the form's dimension includes material group.
        // Without a chosen group the list is empty again.
        if (entityToNameMap.containsKey("bd_materialgroup")) {
            DynamicObject materialGroup = (DynamicObject) getModel().getValue("bd_materialgroup");
            if (materialGroup == null) {
                QFilter qFilter = new QFilter("1", "!=", "1", true);

                evt.getCustomQFilters().add(qFilter);
            } else {
                QFilter[] groupFilter = {new QFilter("group", "=", materialGroup.getPkValue())};
                Set<Object> materialIds = new HashSet<>(64);
                // Material ids are gathered from the group-detail table for the chosen group; an
                // empty group yields an empty "in" set.
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "bd_materialgroupdetail", "material,group", groupFilter, null)) {
                    // 收集分组下的物料
                    for (Row row : ds) {
                        materialIds.add(row.get("material"));
                    }
                }
                QFilter materialFilter = new QFilter("id", "in", materialIds);
                evt.getCustomQFilters().add(materialFilter);

                DynamicObject std = (DynamicObject) getModel().getValue("bd_materialgroupstandard");
                // 记录传入的分组标准
                if (std != null) {
                    // The group standard is passed to the lookup form as a custom parameter, as
                    // beforeMaterialGroupSelect also does.
                    evt.getFormShowParameter().setCustomParam("groupStandard", std.getPkValue());
                }
            }
        }

    }

    private void beforeMaterialGroupSelect(BeforeF7SelectEvent evt) {
        DynamicObject groupStand = (DynamicObject) getModel().getValue("bd_materialgroupstandard");
        QFilter filter;
        // Groups are offered only under the chosen standard; without a standard the always-false
        // filter shows nothing.
        if (groupStand != null) {
            filter = new QFilter("standard", "=", groupStand.getPkValue());
            evt.getFormShowParameter().setCustomParam("groupStandard", groupStand.getPkValue());
        } else {
            filter = new QFilter("1", "!=", "1", true);
        }
        evt.getCustomQFilters().add(filter);
    }

    private void beforeWarehouseSelect(BeforeF7SelectEvent evt) {
        DynamicObject bosOrg = (DynamicObject) getModel().getValue("bos_org");
        if (bosOrg == null) {
            QFilter filter = new QFilter("1", "!=", "1", true);
            evt.getCustomQFilters().add(filter);
        } else {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", bosOrg.getLong("id"));
            evt.getCustomQFilters().add(baseDataFilter);
        }
    }

    private void beforePlannerSelect(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Without a creating organization the lookup is cancelled with a tip, because the planner
        // filter below depends on it.
        DynamicObject bizOrg = (DynamicObject) getModel().getValue("createorg");
        if (bizOrg == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择创建组织", "QuoteStrategyPlugin_0",
                    "scmc-plat-formplugin"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 限制为当前创建组织可用的计划组下的计划员
        QFilter groupTypeFilter = new QFilter("operatorgrouptype", "=", "JHZ");
        QFilter operatorGroupIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",
                (Long) bizOrg.getPkValue());
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> currentBizOrgBizOperatorGroup =
                BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", new QFilter[]{groupTypeFilter,
                        operatorGroupIdFilter, enableFilter});
        if (currentBizOrgBizOperatorGroup != null && !currentBizOrgBizOperatorGroup.isEmpty()) {
            Set<Object> groupIds = new HashSet<>(currentBizOrgBizOperatorGroup.keySet());
            QFilter groupFilter = new QFilter("operatorgrpid", "in", new ArrayList<>(groupIds));
            QFilter validFilter = new QFilter("invalid", "=", false);
            beforeF7SelectEvent.addCustomQFilter(groupFilter.and(validFilter));
        } else if (currentBizOrgBizOperatorGroup == null || currentBizOrgBizOperatorGroup.isEmpty()) {
            // With no matching groups, the filter passes null to an "in" condition instead of a
            // list of ids.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("operatorgrpid", "in", null));
        }

    }

    /**
     * The createorg lookup is routed here but adds no filter, so it opens with the lookup's
     * default list.
     */
    private void beforeCreateOrgSelect(BeforeF7SelectEvent evt) {
    }

    /**
     * set data null
     *
     * @param clearFields the fields will cleared
     */
    private void resetData(List<String> clearFields) {
        // Each field is cleared outside init mode, so every cleared field raises its own
        // property-change event.
        for (String clearField : clearFields) {
            getModel().setValue(clearField, null);
        }

    }
}
