// Stand-in for the host platform's data object: values by property name, references as objects, entries as lists.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** A reference read from the store holds only its key until one of its other values is read. */
    private transient boolean lazy;
    /** The properties an object loaded with a select list holds; null when it is whole. */
    private Set<String> held;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKeyName());
    }

    public void setPkValue(Object pk) {
        values.put(type.getPrimaryKeyName(), pk);
    }

    /** Marks this object as a key-only reference, filled from the store on first read. */
    public void setLazy(boolean lazy) {
        this.lazy = lazy;
    }

    /** Limits the object to these properties, as a load with a select list does. */
    public void hold(Set<String> names) {
        this.held = names;
    }

    private void checkHeld(String name) {
        String head = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        if (held != null && !held.contains(head) && !(head.endsWith("_id") && held.contains(head.substring(0, head.length() - 3)))) {
            throw new IllegalArgumentException("Property '" + name + "' of " + type.getName() + " is not loaded: its select list leaves it out");
        }
    }

    /** Whether the object holds the property: any of its type's when it is whole. */
    public boolean containsProperty(String name) {
        return held == null ? type.getProperty(name) != null : held.contains(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        checkHeld(name);
        if (values.containsKey(name) && !(lazy && !name.equals(type.getPrimaryKeyName()))) {
            return values.get(name);
        }
        if (lazy && !name.equals(type.getPrimaryKeyName())) {
            lazy = false;
            Store.get().fill(this);
            if (values.containsKey(name)) {
                return values.get(name);
            }
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return Values.plain(get(name.substring(0, name.length() - 3)));
            }
            throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
        }
        Object value;
        if (property instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType());
        } else if (property instanceof MulBasedataProp) {
            value = new MulBasedataDynamicObjectCollection(
                    ((MulBasedataProp) property).getDynamicCollectionItemPropertyType());
        } else if (property instanceof BasedataProp && property.getDefaultValue() != null) {
            // A reference's default is a primary key, or "currentorg": the org the user works in.
            Object pk = property.getDefaultValue();
            value = convert(property, "currentorg".equals(pk) ? RequestContext.get().getOrgId() : pk);
        } else {
            value = property.getDefaultValue();
        }
        values.put(name, value);
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (property == null) {
            throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
        }
        checkHeld(name);
        if (lazy && !name.equals(type.getPrimaryKeyName())) {
            get(name);
        }
        values.put(name, convert(property, value));
    }

    private Object convert(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            Object pk = Values.plain(value);
            if (pk instanceof String && ((String) pk).isEmpty() || pk instanceof Number && ((Number) pk).longValue() == 0) {
                return null;
            }
            String entity = property instanceof ItemClassProp
                    ? getString(((ItemClassProp) property).getTypePropName()) : ((BasedataProp) property).getBaseEntityId();
            return Store.get().reference(entity, pk);
        }
        if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = property instanceof MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType())
                        : new DynamicObjectCollection(source.getDynamicObjectType());
                rows.addAll(source);
                return rows;
            }
            return value;
        }
        switch (property.getKind()) {
            case "decimal":
                return value == null ? null : Values.toBigDecimal(value);
            case "integer":
                return value == null ? null : Values.toInt(value);
            case "long":
                return value == null ? null : Values.toLong(value);
            case "boolean":
                return value == null ? Boolean.FALSE : Values.toBoolean(value);
            case "date":
                return Values.toDate(value);
            default:
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v instanceof Boolean ? v.toString() : Values.toText(v);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.toText(v));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInt(get(name));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Boolean v = Values.toBoolean(get(name));
        return v != null && v;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values held so far (stand-in access for the store and copies). */
    public Map<String, Object> getValues() {
        if (lazy) {
            lazy = false;
            Store.get().fill(this);
        }
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + (lazy ? "#" + getPkValue() : values.toString());
    }
}
