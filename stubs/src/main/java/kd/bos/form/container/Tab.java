// Stand-in for the host platform's tab control: its pages are its items; selecting one raises tabSelected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }
}
