// Stand-in for the host platform's base-data control: an org sees the base data it created.
package kd.bos.servicehelper.basedata;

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
}
