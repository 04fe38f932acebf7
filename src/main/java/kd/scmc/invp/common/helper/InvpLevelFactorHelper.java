/*
 * Reads invp_levelfactor configuration entries, which tie factors to fields of a form entity for a
 * plan type, and applies them. getFieldMap resolves factor ids to property names on invp_invlevel,
 * the lookup that calcFactor uses to read base values. loadLevelFactorCtlMap builds a map keyed by
 * field key and flag name holding the isshow, islock and ismustinput values. showFields applies
 * that map to a form view. hideFields hides, disables and un-requires the configured fields that
 * are not in a given shown set, such as the one showFields returns.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 库存水位因子帮助类
 */
public class InvpLevelFactorHelper {

    /**
     * The default control flags. Each name must match a column alias in loadLevelFactorCtlMap's
     * select list, because row.getBoolean reads the value by that name.
     */
    private static String[] FLAGS = new String[] {"isshow", "islock", "ismustinput"};

    /**
     * 根据因素集合加载取数字段
     *
     * @param factorIdList 因子id集合
     * @param plantype 计划类型
     * @return 因子id与字段名的映射
     */
    public static Map<Long, String> getFieldMap(Collection<Long> factorIdList, String plantype) {
        // Only factors with an entry for invp_invlevel and this plan type match. If a factor has
        // several such entries, the last row read overwrites the earlier ones.
        QFilter qFilter = new QFilter("id", "in", factorIdList);
        qFilter.and("entryentity.relentity", "=", "invp_invlevel");
        qFilter.and("entryentity.plantype", "=", plantype);

        Map<Long, String> resultMap = new HashMap<>(4);

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvpLevelFactorHelper.class.getName(), "invp_levelfactor",
                "id,number,entryentity.relfieldkey as relfieldkey", qFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fieldKey = row.getString("relfieldkey");
                if (StringUtils.isBlank(fieldKey)) {
                    continue;
                }
                // Entries whose key resolves to no property are skipped, so a missing id in the
                // result means the factor has no usable field. The property name is what
                // calcFactor passes to DynamicObject.get.
                IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, fieldKey);
                if (null == property) {
                    continue;
                }
                Long factorId = row.getLong("id");
                resultMap.put(factorId, property.getName());
            }
        }

        return resultMap;
    }

    /**
     * 根据因子配置或者显示字段，如果没有启用，则隐藏。 如果配置了锁定则锁定
     *
     * @param view    单据视图
     * @param planType 计划类型
     * @return 要显示的字段
     */
    public static Set<String> showFields(IFormView view, String planType) {
        Set<String> showFields = new HashSet<>(4);
        String entityType = view.getEntityId();
        String status = (String) view.getModel().getValue("status");
        // Status "A" is treated as draft, and only then is the lock flag applied below.
        boolean isDraft = status.equals("A");

        QFilter qFilter = PlanTypeHelper.buildFilter(planType);
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("entryentity.plantype", "=", planType);
        qFilter.and("entryentity.relentity", "=", entityType);
        MultiKeyMap<String, Boolean> cfgMap = loadLevelFactorCtlMap(entityType, planType);
        Set<String> fieldKeys = new HashSet<>(4);
        // Collects the distinct field keys, the first part of each multi-key.
        for (MultiKey<? extends String> key : cfgMap.keySet()) {
            fieldKeys.add(key.getKey(0));
        }

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        for (String fieldKey : fieldKeys) {
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, fieldKey);
            if (null == property) {
                continue;
            }
            String fieldName = property.getName();

            Boolean isshow = cfgMap.get(fieldKey, "isshow");
            // Lock and must-input only apply to shown fields. For example, isshow false with
            // islock true gives islock false, so the field is hidden and, on a draft, enabled.
            Boolean islock = cfgMap.get(fieldKey, "islock") && isshow;
            Boolean ismustinput = cfgMap.get(fieldKey, "ismustinput") && isshow;

            if (isshow) {
                showFields.add(fieldName);
            }
            // Visibility is set both ways for every configured field, not only for the shown ones.
            view.setVisible(isshow, fieldName);

            if (isDraft) {
                view.setEnable(!islock, fieldName);
            }

            // The mandatory flag is set only on FieldEdit controls.
            Control control = view.getControl(fieldName);
            if (control instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) control;
                fieldEdit.setMustInput(ismustinput);
            }
        }
        return showFields;
    }

    /**
     * 获取因子本地界面显示字段的配置，如果指定了flag，则取字段的指定控制标志
     *
     * @param entityType 单据类型
     * @param planType   计划类型
     * @param ctlFields  指定控制标志
     * @return 字段与控制标志的配置
     */
    public static MultiKeyMap<String, Boolean> loadLevelFactorCtlMap(String entityType, String planType, String... ctlFields) {
        // With no ctlFields given, all three FLAGS are read. Only enabled factors passing the
        // plan-type filter with an entry for both this plan type and this entity are read. When
        // two rows share a field key, the later row's flags overwrite the earlier ones.
        MultiKeyMap<String, Boolean> cfgMap = new MultiKeyMap();
        if (ArrayUtils.isEmpty(ctlFields)) {
            ctlFields = FLAGS;
        }
        QFilter qFilter = PlanTypeHelper.buildFilter(planType);
        qFilter.and("enable", "=", Boolean.TRUE);
        qFilter.and("entryentity.plantype", "=", planType);
        qFilter.and("entryentity.relentity", "=", entityType);



        // Only these three flags are selected, so any ctlFields passed in must be among isshow,
        // islock and ismustinput.
        String selectFields = "entryentity.relfieldkey as relfieldkey,entryentity.isshow as isshow,entryentity.islock as islock,entryentity.ismustinput as ismustinput";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvpLevelFactorHelper.class.getName(), "invp_levelfactor",
                selectFields, qFilter.toArray(), null)) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fieldKey = row.getString("relfieldkey");
                if (StringUtils.isBlank(fieldKey)) {
                    continue;
                }
                for (String ctlField : ctlFields) {
                    Boolean flagVal = row.getBoolean(ctlField);
                    cfgMap.put(fieldKey, ctlField, flagVal);
                }
            }
        }
        return cfgMap;
    }

    /**
     * 隐藏指定字段
     *
     * @param view          单据视图
     * @param entryFields   本地配置字段
     * @param excludeFields 排除隐藏字段
     * @param showFields    需要显示字段
     */
    public static void hideFields(IFormView view, Collection<String> entryFields, Collection<String> excludeFields,
                                  Collection<String> showFields) {
        // A field is hidden only when it is in neither excludeFields nor showFields.
        List<String> hideFields = new ArrayList<>(4);
        for (String entryField : entryFields) {
            if (excludeFields.contains(entryField) || showFields.contains(entryField)) {
                continue;
            }
            hideFields.add(entryField);
        }
        if (CollectionUtils.isNotEmpty(hideFields)) {
            view.setVisible(Boolean.FALSE, hideFields.toArray(new String[0]));
            view.setEnable(Boolean.FALSE, hideFields.toArray(new String[0]));
            // 不必输
            for (String hideField : hideFields) {
                Control control = view.getControl(hideField);
                if (control instanceof FieldEdit) {
                    FieldEdit fieldEdit = (FieldEdit) control;
                    fieldEdit.setMustInput(Boolean.FALSE);
                    // Both the control and its underlying property lose the mandatory flag, so a
                    // hidden field is not required. Only FieldProp and BasedataProp properties are
                    // changed.
                    IDataEntityProperty prop = fieldEdit.getProperty();
                    if (prop instanceof FieldProp) {
                        FieldProp fieldProp = (FieldProp) prop;
                        fieldProp.setMustInput(Boolean.FALSE);
                    } else if (prop instanceof BasedataProp) {
                        BasedataProp fieldProp = (BasedataProp) prop;
                        fieldProp.setMustInput(Boolean.FALSE);
                    }
                }
            }
        }
    }
}
