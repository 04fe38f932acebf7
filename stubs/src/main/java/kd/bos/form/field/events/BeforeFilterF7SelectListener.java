// Stand-in for the host platform's lookup listener of a filter grid.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
