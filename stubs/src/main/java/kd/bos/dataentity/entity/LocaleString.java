// Stand-in for the host platform's multi-language string: holds one text.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        return new LocaleString(map == null || map.isEmpty() ? null : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    public Object getDefaultItem() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
