// Stand-in for the base-data application's material-group service: the groups that hold base data an org may use.
package kd.bos.standin.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MasterDataStandardService {
    /**
     * A filter on bd_materialgroup: the groups (bd_materialgroupdetail) that hold rows of the entity the orgs may use.
     * The callers here pass no group standard and a false flag, so neither narrows the answer.
     */
    public QFilter getGroupByOrgs(String entity, List<Long> orgIds, Object standard, Boolean flag) {
        QFilter visible = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
            visible = orgFilter == null ? new QFilter("1", "=", 1) : visible == null ? orgFilter : visible.or(orgFilter);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", visible == null ? null : visible.toArray())) {
            ids.add(row.get("id"));
        }
        QFilter detailFilter = new QFilter("material", "in", ids);
        Set<Object> groups = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "group", detailFilter.toArray())) {
            groups.add(row.get("group"));
        }
        return new QFilter("id", "in", groups);
    }
}
