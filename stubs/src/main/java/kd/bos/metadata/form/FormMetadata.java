// Stand-in for the host platform's runtime form metadata: the design items of a form.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private String key;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
