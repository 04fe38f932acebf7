/*
 * Validates inventory-level records on submit, in two passes over all entities. checkBaseData
 * first checks that every field of the record's inventory dimension is filled. It then runs
 * database existence checks tying the material group to its standard, the warehouse and the
 * material to the business organization, and the material to its group. It also applies plan-type
 * rules that zero unused quantities and check max against min or the supply days.
 * checkLevelFactorFields then enforces the fields the plan type's control strategy marks as
 * required, holding numeric ones to a range. Because the first pass writes zeros into the record,
 * the second pass sees those zeroed values.
 */
package kd.scmc.invp.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.common.consts.InventoryDimension;
import kd.scmc.invp.common.consts.InvpInvLevelConst;
import kd.scmc.invp.common.helper.InvpLevelFactorHelper;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 库存水位提交校验
 */
public class InvpInvLevelSubmitValidator extends AbstractValidator {

    /**
     * Accepted fbasedataid numbers for supply days when the supply type is "A"; any other number
     * in that case produces an error.
     */
    private List<String> weekDays = Arrays.asList("z1", "z2", "z3", "z4", "z5", "z6", "z7");

    @Override
    public Set<String> preparePropertys() {
        // Extends the property keys the validator declares it needs with every field read below,
        // including each supply day's nested number; keys listed twice, such as supplytype,
        // collapse in the set.
        Set<String> propertys = super.preparePropertys();
        propertys.add("supplyday");
        propertys.add("supplyday.number");
        propertys.add("supplytype");
        propertys.add("bd_materialgroupstandard");
        propertys.addAll(Arrays.asList(
                "mainplantype", "dimension", "bos_org",
                "bd_warehouse", "bd_materialgroupstandard", "bd_materialgroup",
                "bd_material", "supplytype", "orderperiod", "tgtinvdays",
                "urgentinvdays", "safeinvdays", "reorder", "ecobatch", "safeinv",
                "max", "min", "leadtime", "preprocessingtime", "deliverytime",
                "postprocessingtime", "dailyconsume"));
        return propertys;
    }

    public void validate() {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(Arrays.asList(dataEntities));
        // 如果为空，直接返回
        if (dataEntityList.size() == 0) {
            return;
        }
        // checkBaseData must run first because it writes zeros into max/min or reorder/ecobatch,
        // and the range check in checkLevelFactorFields reads those values. No entity is dropped
        // between the passes, so one entity can collect errors from both.
        checkBaseData(dataEntityList);
        checkLevelFactorFields(dataEntityList);
    }

    /**
     * 根据计划方式，校验必填的字段是否填写
     *
     * @param dataEntityList 单据数据包
     */
    private void checkLevelFactorFields(List<ExtendedDataEntity> dataEntityList) {
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject invLevelInfo = dataEntity.getDataEntity();
            String mainPlanType = invLevelInfo.getString("mainplantype");
            // The plan type is passed as read, with no blank check; the map is requested for the
            // ismustinput attribute, and its Boolean values are filtered in getMustInputFields.
            MultiKeyMap<String, Boolean> fieldCtlMap = InvpLevelFactorHelper.loadLevelFactorCtlMap("invp_invlevel", mainPlanType, "ismustinput");
            Set<IDataEntityProperty> mustInputFields = getMustInputFields(fieldCtlMap);
            for (IDataEntityProperty mustInputField : mustInputFields) {
                Object val = invLevelInfo.get(mustInputField.getName());
                // 如果是数字类型则校验是否符合填写要求，否则，则只简单判断是否填写
                if (val instanceof Number) {
                    // Going through String.valueOf keeps a double's printed value, e.g. 0.1
                    // becomes exactly 0.1 rather than its binary expansion.
                    BigDecimal value = new BigDecimal(String.valueOf(val));
                    // The field "min" may be 0; every other numeric required field must be above
                    // 0, and all must be at most 999999999. For example min=0 passes, safeinv=0
                    // fails, 999999999 passes and 1000000000 fails.
                    boolean outOfRange = ("min".equals(mustInputField.getName()) && BigDecimal.ZERO.compareTo(value) > 0)
                            || (!"min".equals(mustInputField.getName()) && (BigDecimal.ZERO.compareTo(value) >= 0))
                            || value.compareTo(new BigDecimal("999999999")) > 0;
                    if (outOfRange) {
                        String name = (String) mustInputField.getDisplayName().getDefaultItem();
                        String message = ResManager.loadKDString( "字段“{0}”值需要大于0，小于999999999。", "InvpInvLevelSaveValidator_3","scmc-invp-form", new Object[]{name});
                        addErrorMessage(dataEntity, message);
                    }
                    // Numeric values never reach the empty check below, so a numeric zero is
                    // judged only by the range rule above.
                    continue;
                }
                // Non-numeric values such as base data or text only need to be non-empty.
                if (ObjectUtils.isEmpty(val)) {
                    String name = (String) mustInputField.getDisplayName().getDefaultItem();
                    String message = ResManager.loadKDString( "请填写：“{0}”。", "InvpInvLevelSaveValidator_4","scmc-invp-form", new Object[]{name});
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    private Set<IDataEntityProperty> getMustInputFields(MultiKeyMap<String, Boolean> fieldCtlMap) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
        // Entries whose field has no property on invp_invlevel, or whose value is false, are left
        // out; the set keeps each property once.
        Set<IDataEntityProperty> fields = new HashSet<>(fieldCtlMap.size());
        for (Map.Entry<MultiKey<? extends String>, Boolean> entry : fieldCtlMap.entrySet()) {
            String field = entry.getKey().getKey(0);
            Boolean isMustInput = entry.getValue();
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, field);
            if (null != property && isMustInput) {
                fields.add(property);
            }
        }
        return fields;
    }


    /**
     * 校验基础数据
     */
    private void checkBaseData(List<ExtendedDataEntity> dataEntityList) {
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            // Each message from checkSaveData becomes its own error on the entity, so several
            // problems are reported together.
            List<String> errList = checkSaveData(dataEntity.getDataEntity());
            if (!errList.isEmpty()) {
                for (String err : errList) {
                    this.addErrorMessage(dataEntity, err);
                }
            }
        }

    }

    /**
     * 校验数据的完整性
     * 校验数据的正确性
     *
     * @param levelInfo 数据
     */
    private List<String> checkSaveData(DynamicObject levelInfo) {
        List<String> errResults = new ArrayList<>(4);
        // Without a dimension, the required-field and cross-reference checks are skipped, but the
        // plan-type rules below still run.
        DynamicObject dimension = levelInfo.getDynamicObject("dimension");
        if (null != dimension) {
            // 获取库存维度中的有效字段
            InventoryDimension dim = new InventoryDimension(dimension.getPkValue());
            Map<String, String> entityToNameMap = dim.getEntityToNameMap();
            for (Map.Entry<String, String> entry : entityToNameMap.entrySet()) {
                DynamicObject val = levelInfo.getDynamicObject(entry.getKey());
                // An empty dimension field gets a message with its display name, and the pair
                // checks below, which need both values, then skip it.
                if (null == val) {
                    String message = ResManager.loadKDString( "请填写：“{0}”。", "InvpInvLevelSaveValidator_4","scmc-invp-form", new Object[]{entry.getValue()});
                    errResults.add(message);
                }
            }
            // 校验物料分类和物料分类标准
            DynamicObject matGroup = levelInfo.getDynamicObject("bd_materialgroup");
            // Each pair check runs only when both fields belong to the dimension and both are
            // filled; a single database existence query then decides it.
            if (entityToNameMap.containsKey("bd_materialgroup") && entityToNameMap.containsKey("bd_materialgroupstandard")) {
                DynamicObject matStand = levelInfo.getDynamicObject(
                        "bd_materialgroupstandard");
                if (null != matGroup && null != matStand) {
                    Object matGroupStandId = matStand.getPkValue();
                    Object matGroupId = matGroup.getPkValue();
                    QFilter filter = new QFilter("standard", "=", matGroupStandId)
                            .and("id", "=", matGroupId);
                    // Passes only when a bd_materialgroup row with this id exists under this
                    // standard.
                    boolean exists = QueryServiceHelper.exists("bd_materialgroup", filter.toArray());
                    if (!exists) {
                        String message = ResManager.loadKDString( "物料分类不在对应的物料分类标准下，请检查数据。", "InvpInvLevelSaveValidator_30","scmc-invp-form", new Object[0]);
                        errResults.add(message);
                    }
                }
            }
            // 校验业务组织和仓库
            DynamicObject bosOrg = levelInfo.getDynamicObject("bos_org");
            if (entityToNameMap.containsKey("bd_warehouse") && entityToNameMap.containsKey("bos_org")) {
                DynamicObject warehouse = levelInfo.getDynamicObject("bd_warehouse");
                if (null != bosOrg && null != warehouse) {
                    Long orgId = bosOrg.getLong("id");
                    // The base-data filter limits warehouses to those the organization may use;
                    // adding the id makes the query true only if this warehouse is among them.
                    QFilter warehouseFilter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId);
                    warehouseFilter = warehouseFilter.and("id", "=", warehouse.getPkValue());
                    boolean exists = QueryServiceHelper.exists("bd_warehouse", warehouseFilter.toArray());
                    if (!exists) {
                        String message = ResManager.loadKDString( "业务组织无对应仓库的使用权限，请检查数据。", "InvpInvLevelSaveValidator_31","scmc-invp-form", new Object[0]);
                        errResults.add(message);
                    }
                }

            }
            // 校验业务组织和物料
            DynamicObject material = levelInfo.getDynamicObject("bd_material");
            if (entityToNameMap.containsKey("bd_material") && entityToNameMap.containsKey("bos_org") && null != material && null != bosOrg) {
                Long orgId = bosOrg.getLong("id");
                // Same pattern as the warehouse check: the material must be among the materials
                // usable by the organization.
                QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
                materialFilter = materialFilter.and("id", "=", material.getPkValue());
                boolean exists = QueryServiceHelper.exists("bd_material", materialFilter.toArray());
                if (!exists) {
                    String message = ResManager.loadKDString( "业务组织无对应物料的使用权限，请检查数据。", "InvpInvLevelSaveValidator_32","scmc-invp-form", new Object[0]);
                    errResults.add(message);
                }
            }
            // 校验物料和物料分类
            if (entityToNameMap.containsKey("bd_material") && entityToNameMap.containsKey("bd_materialgroup") && null != material && null != matGroup) {
                Long matGroupId = matGroup.getLong("id");
                Long matId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", matId)
                        .and("group", "=", matGroupId);
                // Membership is looked up in bd_materialgroupdetail by material id and group id.
                boolean exists = QueryServiceHelper.exists("bd_materialgroupdetail", filter.toArray());
                if (!exists) {
                    String message = ResManager.loadKDString( "物料不在对应的物料分类下，请检查数据。", "InvpInvLevelSaveValidator_33","scmc-invp-form", new Object[0]);
                    errResults.add(message);
                }
            }

        }
        String planType = levelInfo.getString("mainplantype");
        // The plan-type rules rewrite the record itself: the reorder plan clears max and min, and
        // the max-min plan clears reorder and ecobatch. Any other plan type leaves the quantities
        // unchanged.
        if (InvpInvLevelConst.PlanType.get(planType) == InvpInvLevelConst.PlanType.REORDER) {
            levelInfo.set("max", 0.0);
            levelInfo.set("min", 0.0);
        } else if (InvpInvLevelConst.PlanType.get(planType) == InvpInvLevelConst.PlanType.MAXMIN) {
            levelInfo.set("reorder", 0.0);
            levelInfo.set("ecobatch", 0.0);
            BigDecimal max = levelInfo.getBigDecimal("max");
            BigDecimal min = levelInfo.getBigDecimal("min");
            // max equal to min passes; e.g. max 10 with min 20 gives an error.
            if (max.compareTo(min) < 0) {
                String err = ResManager.loadKDString( "最大库存必须大于或等于最小库存。", "InvpInvLevelSaveValidator_9","scmc-invp-form", new Object[0]);
                errResults.add(err);
            }
        } else if (InvpInvLevelConst.PlanType.get(planType) == InvpInvLevelConst.PlanType.FIXEDPEROID) {
            // 补货周期类型=“周”时，主计划数据补货周期在“星期一~星期日”中选择多个
            // 补货周期类型=“月”时，主计划数据补货周期在“1~28”中选择多个
            String supplyType = levelInfo.getString("supplytype");
            DynamicObjectCollection supplyDays = levelInfo.getDynamicObjectCollection("supplyday");
            // Any supply type other than "A", including null, is treated as monthly days 1 to 28.
            if ("A".equals(supplyType)) {
                // Each invalid day adds its own message, so three bad days give the same error
                // three times.
                for (DynamicObject supplyDay : supplyDays) {
                    String number = supplyDay.getDynamicObject("fbasedataid").getString("number");
                    if (!this.weekDays.contains(number)) {
                        String err = ResManager.loadKDString( "补货周期类型等于周，范围为星期一至星期日。", "InvpInvLevelSaveValidator_26","scmc-invp-form", new Object[0]);
                        errResults.add(err);
                    }
                }
            } else {
                for (DynamicObject supplyDay : supplyDays) {
                    // A number that is not an integer, such as a week day's z1, reads as 0 and is
                    // out of range.
                    int number = NumberUtils.toInt(supplyDay.getDynamicObject("fbasedataid").getString("number"));
                    // Both 1 and 28 pass; 0 and 29 fail.
                    if (!(number >= 1 && number <= 28)) {
                        String err = ResManager.loadKDString( "补货周期类型=月，范围为1~28。", "InvpInvLevelSaveValidator_28","scmc-invp-form", new Object[0]);
                        errResults.add(err);
                    }
                }
            }
        }
        // An empty list means the record passed every check in this method.
        return errResults;
    }
}
