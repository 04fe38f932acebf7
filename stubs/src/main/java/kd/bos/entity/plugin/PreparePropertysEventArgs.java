// Stand-in for the host platform's prepare-properties event: the fields the operation loads.
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
