/*
 * Turns stored filter settings into QFilter objects, building each through the target entity's
 * metadata with FilterBuilder. parseQFilter reads a condition JSON for any entity, while
 * buildInvLevelQFilter assembles the separate conditions that select inventory levels
 * (invp_invlevel) for a plan.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class QFilterHelper {
    /**
     * @Description 将json字符串格式化为QFilter对象
     */
    public static final QFilter parseQFilter(String entityKey,String filterJson){

        // A blank entity key or JSON returns null rather than an always-true filter, so callers
        // must handle null.
        if (StringUtils.isBlank(entityKey) || StringUtils.isBlank(filterJson)){
            return null;
        }

        // The JSON is a CRCondition wrapper, and only its inner filter condition is built, against
        // the metadata of entityKey.
        CRCondition condition = SerializationUtils.fromJsonString(filterJson, CRCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(entityKey), condition.getFilterCondition());
        filterBuilder.buildFilter();

        return filterBuilder.getQFilter();
    }

    /**
     * 构建目标计划纬度QFilter
     * @param orgId 所属组织
     * @param dimension 维度
     * @param planner 计划员分组
     * @param planGroup 计划人分组
     * @param bosOrg 业务组织分组
     * @param planType A-E,5种计划类型
     * @param filterJson 高级过滤条件json
     */
    public static final List<QFilter> buildInvLevelQFilter(Long orgId,Long dimension,List<Long> planner,List<Long> planGroup,List<Long> bosOrg, String planType, String filterJson) {
        // Conditions are returned as a list rather than combined. Enabled, status "C", dimension
        // and plan type are always present; the three id lists must be non-null, and an empty list
        // adds no restriction.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("dimension", "=", dimension));
        filters.add(new QFilter("mainplantype", "=", planType));
        if (!bosOrg.isEmpty()) {
            filters.add(new QFilter("bos_org", "in", bosOrg));
        }
        if (!planner.isEmpty()) {
            filters.add(new QFilter("planner", "in", planner));
        }
        if (!planGroup.isEmpty()) {
            filters.add(new QFilter("plangroup", "in", planGroup));
        }
        // Here the JSON is a plain FilterCondition for invp_invlevel, not the CRCondition wrapper
        // parseQFilter expects.
        if (!kd.bos.util.StringUtils.isEmpty(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("invp_invlevel");
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            filters.add(filterBuilder.getQFilter());
        }
        // Adds the platform's base-data filter for invp_invlevel under orgId only when one is
        // returned.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", orgId);
        if (baseDataFilter != null) {
            filters.add(baseDataFilter);
        }
        return filters;
    }
}
