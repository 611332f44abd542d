// Stand-in of the platform (kd.bos) for running the plugins here: the rows of an entry or multibasedata field (a list that knows its item type).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends java.util.ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
    }

    /** Appends a row of the item type with defaults and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    public int getRowCount() {
        return size();
    }

    /** The item type. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
