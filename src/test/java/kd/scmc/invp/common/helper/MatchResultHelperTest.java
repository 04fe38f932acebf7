/*
 * Tests that deleteEmptyMatchResult removes a match-detail header only when it has no rows. Two
 * headers are saved, one gets an entry through the helper's row-array API, and the delete is then
 * called on both.
 */
package kd.scmc.invp.common.helper;

import static kd.scmc.invp.OpTestData.stored;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
    void deleteEmptyMatchResultDeletesOnlyAHeaderWithoutRows() {
        Store.get().clear();
        DynamicObject filled = header();
        DynamicObject empty = header();
        MatchResultHelper helper = new MatchResultHelper();
        Map<String, Integer> index = helper.getFieldIndexMap();
        // Rows are plain arrays addressed through getFieldIndexMap. id links the row to the filled
        // header, and entryid is a new global id.
        Object[] row = helper.newEntry();
        row[index.get("id")] = filled.getPkValue();
        row[index.get("entryid")] = DB.genGlobalLongId();
        helper.addEntry(row);
        // Entries are written before the deletes, so the filled header's row is stored when they
        // check for rows.
        helper.saveEntry();

        helper.deleteEmptyMatchResult((Long) filled.getPkValue());
        helper.deleteEmptyMatchResult((Long) empty.getPkValue());
        assertTrue(stored("invp_match_detail", filled.getPkValue()));
        assertFalse(stored("invp_match_detail", empty.getPkValue()));
    }
}
