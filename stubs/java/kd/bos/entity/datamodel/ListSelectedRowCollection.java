// Stand-in of the platform (kd.bos) for running the plugins here: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The selected bill rows (the same rows here). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}
