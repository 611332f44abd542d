// Stand-in of the platform (kd.bos) for running the plugins here: the selection state of an entry grid (grid indexes, ascending).
package kd.bos.form.control;

import java.util.Arrays;

public class EntryState {
    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public void selectRow(int[] rows) {
        int[] copy = rows == null ? new int[0] : Arrays.stream(rows).filter(r -> r >= 0).distinct().sorted().toArray();
        this.selectedRows = copy;
    }
}
