// Stand-in of the platform (kd.bos) for running the plugins here: the change marks of a data entity.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DataEntityState {
    private final Map<Integer, Boolean> bizChanged = new HashMap<>();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.put(ordinal, changed);
    }

    /** Stand-in internal: the mark set by setBizChanged for that property, or null when never set. */
    public Boolean getBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
