// Stand-in for the host platform's permission service: a user's permitted orgs, read from the grants stored in perm_orgperm.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /**
     * The orgs in which the user holds the permission item on the entity of the app. A grant without
     * an org covers every org. The org view type and the last flag narrow nothing here.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                                  String permItemId, boolean flag) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_orgperm", "org", filter.toArray())) {
            if (grant.getLong("org") == 0L) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(false, orgs);
    }
}
