// Stand-in for the host platform's container (panel, fieldset): the controls it holds, as the form metadata lists them.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<String> itemKeys = new ArrayList<>();

    public List<String> getItemKeys() {
        return itemKeys;
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String itemKey : itemKeys) {
            Control item = getView().getControl(itemKey);
            if (item == null) {
                item = new Control();
                item.setKey(itemKey);
                item.setView(getView());
            }
            items.add(item);
        }
        return items;
    }
}
