/*
 * Reads a plan dimension's rows into pairs of associated-object number and dimension name. The
 * full dimension is loaded from the cache by primary key, so callers may pass a partly loaded
 * object. Rows without an associated object are dropped, and every miss yields an empty list
 * rather than null.
 */
package kd.scmc.invp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存水位维度帮助类
 */
public class MrpMaterialGroupStandardHelper {

    /**
     * 取库存水位维度的分录：按维度主键加载完整的计划维度，维度为空时返回空列表
     *
     * @param dimension 库存水位维度
     * @return 维度分录（关联对象编码、维度名称）
     */
    public static List<InvpInvDimensionEntry> getInventoryDimension(DynamicObject dimension) {
        // A null dimension returns at once without touching the cache.
        return dimension == null ? new ArrayList<>(8) : getInventoryDimensionByPk(dimension.getPkValue());
    }

    /**
     * 按维度主键加载计划维度的分录，维度不存在时返回空列表
     */
    public static List<InvpInvDimensionEntry> getInventoryDimensionByPk(Object dimensionPk) {
        List<InvpInvDimensionEntry> entryList = new ArrayList<>(8);
        // Loads through the cache with only the two entry fields selected.
        DynamicObject fullDimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionPk,
                "msplan_plan_dimension", "entryentity.dimensionname,entryentity.associationobject");
        if (fullDimension == null) {
            return entryList;
        }
        for (DynamicObject entry : fullDimension.getDynamicObjectCollection("entryentity")) {
            DynamicObject associationObject = entry.getDynamicObject("associationobject");
            // Rows with an empty associated object are skipped, so three rows with one empty give
            // two pairs.
            if (associationObject != null) {
                entryList.add(new InvpInvDimensionEntry(associationObject.getString("number"),
                        entry.getString("dimensionname")));
            }
        }
        return entryList;
    }

    /**
     * 维度分录：关联对象编码与维度名称
     */
    public static class InvpInvDimensionEntry {

        /**
         * Holds the associated object's number, not its id.
         */
        private final String associationobject;

        private final String dimensionname;

        public InvpInvDimensionEntry(String associationobject, String dimensionname) {
            this.associationobject = associationobject;
            this.dimensionname = dimensionname;
        }

        public String getAssociationobject() {
            return associationobject;
        }

        public String getDimensionname() {
            return dimensionname;
        }
    }
}
