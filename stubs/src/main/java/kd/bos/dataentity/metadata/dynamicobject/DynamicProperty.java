// Stand-in for the host platform's entity property: name, caption, kind of value and store column.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private String kind = "text";
    private String alias;
    private Object defaultValue;

    public DynamicProperty() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Kind of value: text, integer, long, decimal, boolean, date, combo, basedata, mulbasedata, entry, ... */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /** The store column. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isCollection() {
        return false;
    }

    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
