// Stand-in for the host platform's fieldset design item: the items it holds.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FieldsetPanelAp extends ControlAp<Object> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
