// Stand-in for the host platform's runtime form metadata: the design items of a form.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
