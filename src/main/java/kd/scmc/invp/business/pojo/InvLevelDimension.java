/*
 * Reads a plan dimension record into its id and the ordered list of dimension field keys, one per
 * entry row.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存水位维度（msplan_plan_dimension）：维度行关联对象的编码，同时是库存水位上的字段标识
 */
public class InvLevelDimension {
    private Long id;
    private final List<String> dimensions = new ArrayList<>();

    /**
     * A scheme without a dimension gives a null id and no dimension fields.
     */
    public InvLevelDimension(DynamicObject dimension) {
        if (dimension == null) {
            return;
        }
        this.id = dimension.getLong("id");
        for (DynamicObject row : dimension.getDynamicObjectCollection("entryentity")) {
            // Entries are kept in row order, and duplicates are not removed.
            dimensions.add(row.getString("associationobject.number"));
        }
    }

    public Long getId() {
        return id;
    }

    public List<String> getDimensions() {
        return dimensions;
    }
}
