/*
 * Validates inventory-level records of invp_invlevel before they are saved. validate copies the
 * incoming entities into a working list and runs the status check first. That check reports every
 * entity whose status is not "A" when the operation key is "save", and drops it from the list. The
 * required-field check then runs only over what is left. For each entity it gathers every empty
 * field demanded by the inventory dimension, or by the plan type's control strategy, into one
 * comma-separated list, and reports that list as a single error.
 */
package kd.scmc.invp.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;
import kd.scmc.invp.common.helper.MrpMaterialGroupStandardHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 库存水位保存校验
 */
public class InvpInvLevelSaveValidator extends AbstractValidator {


    public void validate() {
        // A mutable copy is needed because checkImportSave removes entries from it; the
        // dataEntities array itself keeps every entity.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(dataEntities));
        // 如果为空，直接返回
        if (dataEntityList.size() == 0) {
            return;
        }
        // 保存操作时校验单据状态
        checkImportSave(dataEntityList);
        // 必填字段校验
        checkMustInput(dataEntityList);
    }




    /**
     * 校验必填字段：库存维度中的字段，以及控制策略中显示且必填的字段
     */
    private void checkMustInput(List<ExtendedDataEntity> dataEntityList) {

        if (null != this.dataEntities) {
            // Metadata is loaded once for all entities; field keys from the dimension and from the
            // control strategy are resolved against it, and keys with no matching property are
            // skipped silently.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            // One builder is shared by all entities and cleared at the end of each pass, so each
            // entity's message lists only its own missing fields.
            StringBuilder errorBuilder = new StringBuilder();
            for ( ExtendedDataEntity dataEntity  : dataEntityList) {
                DynamicObject billInfo = dataEntity.getDataEntity();
                // 库存维度字段必填：获取库存维度中的所有字段，未填写的字段记入提示信息
                DynamicObject dimension = billInfo.getDynamicObject("dimension");
                if (null != dimension) {
                    List<MrpMaterialGroupStandardHelper.InvpInvDimensionEntry> entryList = MrpMaterialGroupStandardHelper.getInventoryDimension(dimension);
                    for (MrpMaterialGroupStandardHelper.InvpInvDimensionEntry entry : entryList) {
                        // Each dimension entry names a record field through its association
                        // object, while the entry's dimension name is what goes into the message.
                        String entityNumber = entry.getAssociationobject();
                        IDataEntityProperty property = entityType.findProperty(entityNumber);
                        if (null != property) {
                            Object value = billInfo.get(property);
                            // Only a null value counts as missing; e.g. if the dimension fields
                            // named X and Y are both empty, the builder holds "X","Y" with a comma
                            // between them.
                            if (null == value) {
                                String fieldName = entry.getDimensionname();
                                if (errorBuilder.length() > 0) {
                                    errorBuilder.append(",");
                                }
                                errorBuilder.append("\"")
                                        .append(fieldName)
                                        .append("\"");
                            }
                        }
                    }
                }
                // 其他必填字段校验需要参照控制策略中管控的字段，里面是否为必填项
                // 计划方式允许为空
                String planType = billInfo.getString("mainplantype");
                // A blank plan type skips the control-strategy check entirely, so only the
                // dimension fields are enforced.
                if (!StringUtils.isBlank(planType)) {

                    // 根据计划方式加载控制策略字段信息
                    MultiKeyMap<String, Boolean> cfgMap = InvpLevelFactorHelper.loadLevelFactorCtlMap("invp_invlevel", planType);
                    // 抽取控制字段的信息
                    Set<String> fieldKeys = new HashSet<>(4);
                    // The control map is keyed by (field key, attribute) pairs; collecting key 0
                    // into a set yields each field once, even when it appears under several
                    // attributes such as isshow and ismustinput.
                    for (MultiKey<? extends String> key : cfgMap.keySet()) {
                        fieldKeys.add(key.getKey(0));
                    }
                    // 字段需同时显示且必填才进行校验
                    for (String fieldKey : fieldKeys) {
                        IDataEntityProperty property = entityType.findProperty(fieldKey);
                        if (null == property) {
                            continue;
                        }
                        Boolean isshow = cfgMap.get(fieldKey, "isshow");
                        // A field is enforced only when the strategy marks it both shown and
                        // required, so a required but hidden field is not checked.
                        Boolean ismustinput = cfgMap.get(fieldKey, "ismustinput") && isshow;
                        // 如果不是必填的话，直接放过，否则进行校验
                        if (ismustinput) {
                            Object val = billInfo.get(property);
                            if (null == val) {
                                // Here the property name is reported, whereas the dimension branch
                                // reports the dimension entry's name.
                                String fieldName = property.getName();
                                if (errorBuilder.length() > 0) {
                                    errorBuilder.append(",");
                                }
                                errorBuilder.append("\"")
                                        .append(fieldName)
                                        .append("\"");
                            }
                        }
                    }
                }
                // 如果存在不满足要求的字段的话，校验提示信息
                if (errorBuilder.length() > 0) {
                    // All missing fields of this entity, from both branches, are substituted into
                    // {0} of this one message.
                    this.addMessage(dataEntity, ResManager.loadKDString( "请按要求填写“{0}”。", "InvpInvLevelSaveValidator_34","scmc-invp-form", new Object[] { errorBuilder.toString() }), ErrorLevel.Error);
                }
                errorBuilder.setLength(0);
            }
        }

    }

    /**
     * 保存操作时，非暂存状态的数据不允许保存，并从待校验列表中移除
     */
    private void checkImportSave(List<ExtendedDataEntity> dataEntityList) {
        // Entities are removed only for the "save" operation; for any other operation key every
        // entity stays in the list.
        String operateKey = this.getOperateKey();
        Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            String status = dataEntity.getDataEntity().getString("status");
            // Any status other than "A", including null, gets an error and is removed, so
            // checkMustInput never adds a second message for that entity.
            if ("save".equals(operateKey) && !"A".equals(status)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString( "只有暂存的数据才能保存。", "InvpInvLevelSaveValidator_0","scmc-invp-form", new Object[0] ));
                iterator.remove();
            }
        }
    }

}
