// Stand-in of the platform (kd.bos) for running the plugins here: the filters of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters;

    public ListFilterParameter() {
        this(new ArrayList<QFilter>(), null);
    }

    public ListFilterParameter(List<QFilter> filters, String orderBy) {
        this.qFilters = filters == null ? new ArrayList<QFilter>() : filters;
    }

    /** The live, mutable filter list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
