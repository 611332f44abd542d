// Stand-in of the platform (kd.bos) for running the plugins here: the type of a data entity (bill, entry row, multibasedata row, query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final DynamicObjectType parent;
    private final boolean entry;
    private String table;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null, false);
    }

    public DynamicObjectType(String name, DynamicObjectType parent, boolean entry) {
        this.name = name;
        this.parent = parent;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public boolean isEntry() {
        return entry;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Finds a field anywhere in the type tree: this type, its entries and their sub-entries. */
    public DynamicProperty findProperty(String key) {
        DynamicProperty p = properties.get(key);
        if (p != null) {
            return p;
        }
        for (DynamicProperty e : properties.values()) {
            if ("entry".equals(e.getType())) {
                DynamicProperty found = e.getItemType().findProperty(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stand-in internal: the outermost type (the entity) of this type. */
    public DynamicObjectType getRootType() {
        return parent == null ? this : parent.getRootType();
    }

    /** Stand-in internal: the physical table name from the metadata, or null. */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** Stand-in internal: adds a property while the metadata is read. */
    public DynamicProperty addProperty(DynamicProperty p) {
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.put(p.getName(), p);
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
