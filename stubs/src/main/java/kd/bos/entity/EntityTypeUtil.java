// Stand-in for the host platform's entity-type helper: the columns a filter grid offers for an entity's fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    /** The header fields' columns (see below). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return getFilterColumns(type, false);
    }

    /**
     * One column per field ("fieldName", "caption"); a reference field gives its id, number and name columns
     * ("material.number"). With withEntries the entries' fields follow, named as on the header (Query joins them).
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean withEntries) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(type, withEntries, columns);
        return columns;
    }

    private static void addColumns(DynamicObjectType type, boolean withEntries, List<Map<String, Object>> columns) {
        for (DynamicProperty p : type.getProperties()) {
            String caption = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp) {
                if (withEntries) {
                    addColumns(((EntryProp) p).getDynamicCollectionItemPropertyType(), true, columns);
                }
            } else if (p instanceof BasedataProp) {
                String[][] subs = {{"id", "ID"}, {"number", "编码"}, {"name", "名称"}};
                for (String[] sub : subs) {
                    columns.add(column(p.getName() + "." + sub[0], caption + "." + sub[1]));
                }
            } else if (!(p instanceof MulBasedataProp) && !p.getName().equals(type.getPrimaryKeyName())
                    && !"seq".equals(p.getName())) {
                columns.add(column(p.getName(), caption));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
