// Stand-in for the host platform's form data model: edits one record; a real change outside beginInit/endInit raises propertyChanged.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** A new record with every field at its default. */
    public void createNewData() {
        dataEntity = BusinessDataServiceHelper.newDynamicObject(type.getName());
        currentRows.clear();
    }

    public void loadData(DynamicObject record) {
        dataEntity = record;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /** The entry whose rows hold this field, or null for a header field. */
    public String getEntryKeyOf(String key) {
        return type.getProperty(key) != null ? null : ownerOf(type, key);
    }

    private static String ownerOf(DynamicObjectType owner, String key) {
        for (DynamicProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item.getProperty(key) != null) {
                    return p.getName();
                }
                String deeper = ownerOf(item, key);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    private DynamicProperty property(String key) {
        DynamicProperty p = (DynamicProperty) type.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("No field '" + key + "' in " + type.getName());
        }
        return p;
    }

    private DynamicObject target(String key, int row) {
        String entry = getEntryKeyOf(key);
        return entry == null ? dataEntity : getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        property(key);
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty p = property(key);
        String entry = getEntryKeyOf(key);
        int rowIndex = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObject target = target(key, rowIndex);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        if (p instanceof MulBasedataProp) {
            target.set(key, rows((MulBasedataProp) p, value));
        } else if (p instanceof BasedataProp && value instanceof DynamicObject) {
            // The field holds the whole referenced object, whatever the given object holds.
            target.set(key, ((DynamicObject) value).getPkValue());
        } else if (value == null && !(p instanceof BasedataProp) && p.getDefaultValue() instanceof Number) {
            target.set(key, p.getDefaultValue());
        } else {
            target.set(key, value);
        }
        Object now = target.get(key);
        if (initDepth > 0 || same(old, now)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(rowIndex, old, now)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    /** The rows of a multi-select value from null, rows, objects or primary keys. */
    private static DynamicObjectCollection rows(MulBasedataProp p, Object value) {
        DynamicObjectType item = p.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(item);
        Collection<?> values = value == null ? new ArrayList<>() : Values.asCollection(value);
        for (Object v : values) {
            Object base = v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType() == item
                    ? ((DynamicObject) v).get("fbasedataid") : v;
            rows.addNew().set("fbasedataid", base);
        }
        return rows;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            List<Object> left = new ArrayList<>();
            List<Object> right = new ArrayList<>();
            ((DynamicObjectCollection) a).forEach(r -> left.add(Values.plain(r.get("fbasedataid"))));
            ((DynamicObjectCollection) b).forEach(r -> right.add(Values.plain(r.get("fbasedataid"))));
            return left.equals(right);
        }
        boolean emptyA = a == null || "".equals(a);
        boolean emptyB = b == null || "".equals(b);
        return emptyA && emptyB || !emptyA && !emptyB && Values.equal(a, b);
    }

    @Override
    public void setItemValueByID(String key, Object pk) {
        setValue(key, pk);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (type.getProperty(entryKey) instanceof EntryProp) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        String parent = ownerOf(type, entryKey);
        if (parent == null) {
            throw new IllegalArgumentException("No entry '" + entryKey + "' in " + type.getName());
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        EntryProp prop = (EntryProp) ((EntityType) type).findProperty(entryKey);
        return parentRow == null ? new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType())
                : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return size == 0 ? -1 : row == null ? 0 : Math.min(row, size - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            for (DynamicProperty p : row.getDataEntityType().getProperties()) {
                row.get(p.getName());
            }
            indexes[i] = rows.size() - 1;
            row.set("seq", rows.size());
        }
        currentRows.put(entryKey, rows.size() - 1);
        return indexes;
    }

    /** New rows holding the setter's values (set quietly, as the rows are made). */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        try {
            for (Map.Entry<String, Object[]> field : setter.getFields().entrySet()) {
                for (int i = 0; i < field.getValue().length; i++) {
                    setValue(field.getKey(), field.getValue()[i], indexes[i]);
                }
            }
        } finally {
            endInit();
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size()) {
                entry.remove(sorted[i]);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
    }
}
