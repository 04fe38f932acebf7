package kd.scmc.invp.common.helper;

import static kd.scmc.invp.OpTestData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

class MatchResultHelperTest {

    private static DynamicObject header() {
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("invp_match_detail");
        header.set("plancalnum", "N1");
        SaveServiceHelper.save(new DynamicObject[] {header});
        return header;
    }

    @Test
    void rowsWrittenBySqlAreReadBackThroughTheEntity() {
        Store.get().clear();
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", "M1");
        SaveServiceHelper.save(new DynamicObject[] {material});
        DynamicObject filled = header();
        DynamicObject empty = header();

        MatchResultHelper helper = new MatchResultHelper();
        Map<String, Integer> index = helper.getFieldIndexMap();
        Object[] row = helper.newEntry();
        row[index.get("id")] = filled.getPkValue();
        row[index.get("entryid")] = DB.genGlobalLongId();
        row[index.get("seq")] = 1;
        row[index.get("material")] = material.getPkValue();
        row[index.get("billno")] = "D-1";
        row[index.get("dembilltype")] = "invp_invlevel";
        row[index.get("srcdemandqty")] = new BigDecimal("12.5");
        helper.addEntry(row);
        helper.saveEntry();

        DynamicObjectCollection rows = QueryServiceHelper.query("invp_match_detail",
                "entryentity.billno billno, entryentity.material.number matnum, entryentity.srcdemandqty qty, entryentity.dembilltype.name type",
                new QFilter("id", "=", filled.getPkValue()).toArray());
        assertEquals(1, rows.size());
        assertEquals("D-1", rows.get(0).getString("billno"));
        assertEquals("M1", rows.get(0).getString("matnum"));
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals("库存水位", rows.get(0).getString("type"));
        assertEquals(1L, helper.getMatchResultCount((Long) filled.getPkValue()));

        helper.deleteEmptyMatchResult((Long) filled.getPkValue());
        helper.deleteEmptyMatchResult((Long) empty.getPkValue());
        assertTrue(stored("invp_match_detail", filled.getPkValue()));
        assertFalse(stored("invp_match_detail", empty.getPkValue()));
    }
}
