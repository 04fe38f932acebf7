package kd.scmc.invp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 获取F7默认值
 *
 */
public class GetF7DefaultValueUtil {

    /**
     * 获取业务F7默认值
     *
     * @param funcEntityId  实体编号
     * @param filter  过滤条件
     * @param orgId 组织id 优先获取所传组织创建的数据，无匹配时返回第一条，无数据返回空
     * @return 返回默认值
     */
    public static DynamicObject getF7DefaultValue(String funcEntityId, QFilter[] filter, Object orgId) {
        // Sorted newest first, so when no record belongs to orgId the first, most recently created
        // record is the fallback.
        DynamicObject[] records = BusinessDataServiceHelper.load(funcEntityId, "id,createorg", filter, "createtime desc");
        DynamicObject defaultValue = null;
        // An empty result leaves defaultValue null, so the method returns null.
        for (DynamicObject record: records) {
            if (defaultValue == null) {
                defaultValue = record;
            }
            DynamicObject orgF7 = record.getDynamicObject("createorg");
            if (orgF7 == null) {
                continue;
            }
            Long createorg = orgF7.getLong("id");
            // createorg is a Long, so this matches only when orgId is a Long with the same value.
            if (createorg.equals(orgId)) {
                defaultValue = record;
                break;
            }
        }
        return defaultValue;
    }


}
