// Stand-in for the host platform's multi-language string: holds one text.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public Object getDefaultItem() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
