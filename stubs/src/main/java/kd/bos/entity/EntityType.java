// Stand-in for the host platform's entity type: a header or entry type with its fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** A field of this type or of any of its entries, by key. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty own = getProperty(name);
        if (own != null) {
            return own;
        }
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = ((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType())
                        .findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fields of this type and of its entries, by key (entry properties themselves left out). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                fields.putAll(((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType()).getAllFields());
            } else if (!p.getName().equals(getPrimaryKeyName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** This type and its entries (at any depth), by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (DynamicProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                entities.putAll(((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        }
        return entities;
    }
}
