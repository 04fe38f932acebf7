// Stand-in for the host platform's event before a typed field value is posted to the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent {
}
