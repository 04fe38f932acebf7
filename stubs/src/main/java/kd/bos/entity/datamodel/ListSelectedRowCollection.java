// Stand-in for the host platform's selected rows that a list returns to its parent form.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
