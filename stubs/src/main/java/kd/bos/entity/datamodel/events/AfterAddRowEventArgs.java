// Stand-in for the host platform's added-rows event: the entry and its new rows.
package kd.bos.entity.datamodel.events;

/**
 * Empty in this stub, unlike the platform class, which gives the entry and its added rows.
 */
public class AfterAddRowEventArgs {
}
