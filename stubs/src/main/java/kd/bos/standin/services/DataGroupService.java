// Stand-in for the master-data application's data-group service: the groups each base-data row belongs to, read from the group registration (mpscmm_groupregister).
package kd.bos.standin.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Values;

public class DataGroupService {
    /**
     * Group ids of groupEntity per data id of dataEntity. A registration of type "in" keeps the group key on the
     * data row itself; any other type keeps data key and group key on its relation entity.
     */
    public Map<Long, List<Long>> getGroupIds(String dataEntity, Set<Object> dataIds, String groupEntity) {
        DynamicObject reg = QueryServiceHelper.queryOne("mpscmm_groupregister",
                "relationtype,groupkey,datakey,relationobj.number relation",
                new QFilter("dataobj", "=", dataEntity).and("groupobj", "=", groupEntity).toArray());
        if (reg == null) {
            throw new KDBizException("No group registration of " + dataEntity + " by " + groupEntity);
        }
        boolean in = "in".equals(reg.getString("relationtype"));
        String entity = in ? dataEntity : reg.getString("relation");
        String dataKey = in ? "id" : reg.getString("datakey");
        String groupKey = reg.getString("groupkey");
        Map<Long, List<Long>> groups = new HashMap<>();
        for (Object id : dataIds) {
            groups.put(Values.toLong(id), new ArrayList<>());
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, dataKey + " d," + groupKey + " g",
                new QFilter(dataKey, "in", dataIds).toArray())) {
            if (row.get("g") != null) {
                groups.get(Values.toLong(row.get("d"))).add(Values.toLong(row.get("g")));
            }
        }
        return groups;
    }
}
