// Stand-in for the host platform's entry grid: the rows of an entry and the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows;

    /** The selected rows; the entry's current row when the user selected none. */
    public int[] getSelectRows() {
        if (selectRows != null) {
            return selectRows;
        }
        int row = getModel().getEntryCurrentRowIndex(getKey());
        return row < 0 ? new int[0] : new int[] {row};
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }
}
