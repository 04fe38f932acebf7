// Stand-in for the host platform's base-data control: an org sees the base data it created.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Rows of the entity the org may use: those it created, where the entity records a creating org; else no limit (null). */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId);
    }

    /** Rows any of the orgs may use (anyOrg), or rows all of them may use; null when the entity records no creating org. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean anyOrg) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return null;
        }
        return anyOrg || orgIds.stream().distinct().count() <= 1 ? new QFilter("createorg", "in", orgIds)
                : new QFilter("1", "!=", 1);
    }

    /** The entity's base-data control strategy for the org: the stand-in knows one, "private" (each org uses what it creates). */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        return getBaseDataFilter(entity, Long.valueOf(orgId)) == null ? "" : "private";
    }
}
