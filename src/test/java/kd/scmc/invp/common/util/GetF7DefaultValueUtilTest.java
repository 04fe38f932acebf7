/*
 * Checks how GetF7DefaultValueUtil.getF7DefaultValue picks a default record for a lookup. It
 * returns null when nothing matches the filter. When a matching row was created by the given org,
 * it returns that row. Otherwise it returns the matching row with the latest createtime. The Store
 * is cleared first so rows from other tests cannot match.
 */
package kd.scmc.invp.common.util;

import static kd.scmc.invp.OpTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

class GetF7DefaultValueUtilTest {


    @Test
    void prefersTheGivenOrgElseTheNewest() {
        Store.get().clear();
        QFilter[] filter = new QFilter("enable", "=", "1").toArray();
        // Nothing is saved yet, so even a filter that only asks for enable = 1 finds no row.
        assertNull(GetF7DefaultValueUtil.getF7DefaultValue("invp_invlevel", filter, 1L));

        DynamicObject orgA = save("bos_org", "number", "A");
        DynamicObject orgB = save("bos_org", "number", "B");
        DynamicObject ofA = save("invp_invlevel", "number", "L1", "createorg", orgA, "createtime", new Date(1000));
        DynamicObject ofB = save("invp_invlevel", "number", "L2", "createorg", orgB, "createtime", new Date(2000));
        // L3 has the latest createtime (3000) but enable 0, so the filter drops it and it never
        // becomes the fallback.
        save("invp_invlevel", "number", "L3", "createorg", orgB, "createtime", new Date(3000), "enable", "0");

        assertEquals(ofA.getPkValue(), GetF7DefaultValueUtil.getF7DefaultValue("invp_invlevel", filter, orgA.getPkValue()).getPkValue());
        // Org 999 owns no level, so the newest enabled row wins: L2 at 2000 beats L1 at 1000.
        assertEquals(ofB.getPkValue(), GetF7DefaultValueUtil.getF7DefaultValue("invp_invlevel", filter, 999L).getPkValue());
    }
}
