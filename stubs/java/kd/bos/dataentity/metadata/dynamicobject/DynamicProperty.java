// Stand-in of the platform (kd.bos) for running the plugins here: a property (field, entry, pk) of an entity type, built from the metadata JSON.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private int ordinal;
    private String refEntity;
    private DynamicObjectType itemType;
    private String grid;
    private DynamicObjectType parent;
    private Object defaultValue;
    private String column;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** "text","integer","long","decimal","boolean","date","combo","basedata","org","multibasedata","entry","pk". */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public String getGrid() {
        return grid;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public Object getDefault() {
        return defaultValue;
    }

    /** Stand-in internal: the physical column name used by raw SQL, or null. */
    public String getColumn() {
        return column;
    }

    /** Stand-in internal: true for basedata and org fields. */
    public boolean isRef() {
        return "basedata".equals(type) || "org".equals(type);
    }

    /** Stand-in internal: true for entries and multibasedata (collection values). */
    public boolean isCollection() {
        return "entry".equals(type) || "multibasedata".equals(type);
    }

    // Stand-in internal setters used while the metadata is read.
    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }

    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    @Override
    public String toString() {
        return name;
    }
}
