// Stand-in for the host platform's formula row model: finds a field of an entity by key.
package kd.bos.entity.formula;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    /** The field of the entity or of one of its entries; an "entry.field" key names the field after the dot. */
    public static DynamicProperty findProperty(MainEntityType type, String key) {
        return (DynamicProperty) type.findProperty(key.substring(key.lastIndexOf('.') + 1));
    }
}
