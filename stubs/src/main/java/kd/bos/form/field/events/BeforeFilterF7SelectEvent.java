// Stand-in for the host platform's event before a filter grid's lookup opens: the referenced entity and extra filters; cancellable.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String refEntityId) {
        super(source);
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
