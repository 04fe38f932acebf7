/*
 * Backs the calculation rule (invp_calrulecfg) selector on an inventory-level scheme form. The
 * form must have createorg, mainplantype and dimension filled. beforeCalRuleSelect cancels the
 * selector with a tip when one is missing, and otherwise limits the list to enabled rules of that
 * plan type and dimension under the organization's base-data filter. changeUpdateLevel builds the
 * same filter to fill calcrule with a default when the switch is turned on.
 */
package kd.scmc.invp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.util.GetF7DefaultValueUtil;

import org.apache.commons.lang3.StringUtils;

public class InvpLevelSchemeFieldHelper {

    public static void beforeCalRuleSelect(IDataModel model,IFormView view,BeforeF7SelectEvent e) {
        // A non-empty tip means a required field is missing, so the selector is cancelled instead
        // of opened.
        String tips = calRuleF7Validate(model);
        if (StringUtils.isNotEmpty(tips)) {
            view.showTipNotification(tips);
            e.setCancel(true);
        } else {
            QFilter qFilter = buildCalRuleFilter(model);
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Checks the organization, then the plan type, then the dimension, and returns the message for
     * the first one missing, or null when all are set.
     */
    private static String calRuleF7Validate(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("createorg");
        if (org == null) {
            return ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165\u201c\u8ba1\u5212\u7ec4\u7ec7\u201d\u3002", "InvpSchemeEditPlugin_0",
                    "scmc-invp-form");
        }
        String planType = (String) model.getValue("mainplantype");
        if (StringUtils.isEmpty(planType)) {
            return ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165\u8ba1\u5212\u7c7b\u578b\u3002", "InvpSchemeEditPlugin_17", "scmc-invp-form");
        }
        DynamicObject dimension = (DynamicObject) model.getValue("dimension");
        if (dimension == null) {
            return ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u5e93\u5b58\u6c34\u4f4d\u7ef4\u5ea6\u201d\u3002", "InvpFactorTplEditPlugin_0", "scmc-invp-form");
        }
        return null;
    }

    /**
     * Expects calRuleF7Validate to have passed, because org and dimension are dereferenced without
     * checks.
     */
    private static QFilter buildCalRuleFilter(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("createorg");
        Long orgId = (Long) org.getPkValue();
        String planType = (String) model.getValue("mainplantype");
        DynamicObject dimension = (DynamicObject) model.getValue("dimension");
        QFilter qFilter = new QFilter("enable", "=", "1").and("plantype", "=", planType).and("dimension", "=",dimension.getPkValue());
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_calrulecfg", orgId);
        // When the base-data filter is null, the list has no organization restriction.
        if (baseDataFilter != null) {
            qFilter.and(baseDataFilter);
        }
        return qFilter;
    }

    public static void changeUpdateLevel(IDataModel model,boolean newValue){
        // Turning the switch off does nothing, and calcrule is not cleared. When validation fails,
        // calcrule is also left unchanged.
        if (newValue){
            String tips = calRuleF7Validate(model);
            if (StringUtils.isEmpty(tips)){
                DynamicObject org = (DynamicObject) model.getValue("createorg");
                QFilter qFilter = buildCalRuleFilter(model);
                // Takes the default that GetF7DefaultValueUtil returns for this filter and the
                // organization's primary key.
                DynamicObject defaultValue = GetF7DefaultValueUtil.getF7DefaultValue("invp_calrulecfg", qFilter.toArray(), org.getPkValue());
                model.setValue("calcrule",defaultValue);
            }

        }


    }
}
