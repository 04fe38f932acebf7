// Stand-in for the host platform's object type: named properties, primary key and store table.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private String name;
    private LocaleString displayName;
    private String alias;
    private String primaryKeyName = "id";
    private String primaryKeyColumn = "FID";
    private boolean stringPrimaryKey;
    private DynamicObjectType parent;
    private String parentColumn;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The store table. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public String getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public void setPrimaryKey(String name, String column, boolean stringKey) {
        this.primaryKeyName = name;
        this.primaryKeyColumn = column;
        this.stringPrimaryKey = stringKey;
    }

    public boolean isStringPrimaryKey() {
        return stringPrimaryKey;
    }

    /** The type that holds this one as an entry, and the column of this table that points at it. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParent(DynamicObjectType parent, String parentColumn) {
        this.parent = parent;
        this.parentColumn = parentColumn;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public String toString() {
        return name;
    }
}
