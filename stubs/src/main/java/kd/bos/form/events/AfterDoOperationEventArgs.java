// Stand-in for the host platform's event after a form ran an operation.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
