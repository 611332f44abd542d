// Stand-in of the platform (kd.bos) for running the plugins here: the filter panel of a list being set up.
package kd.bos.form.events;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final Map<String, FilterColumn> columns = new LinkedHashMap<>();

    /** Each name becomes a common filter column (a date column: plain and simple). */
    public FilterContainerInitArgs(String... fieldNames) {
        for (String name : fieldNames) {
            columns.put(name, new CommonDateFilterColumn());
        }
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.get(fieldName);
    }
}
