// Stand-in of the platform (kd.bos) for running the plugins here: the data model of a page over the live bill.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The model of one page. Entry fields without a row index address the entry's current row; sub-entries live under
 * the parent entry's current row. setValue fires beforePropertyChanged/propertyChanged through the listener when the
 * value changes, except between beginInit and endInit.
 */
public class DataModel implements IDataModel {

    /** Where the model sends change events (the page's plugins). */
    public interface ChangeListener {
        void beforePropertyChanged(PropertyChangedArgs e);

        void propertyChanged(PropertyChangedArgs e);

        /** Rows of the entry were added, removed or replaced (the grid re-renders it). */
        void entryRowsChanged(String entryKey);
    }

    private final MainEntityType type;
    private DynamicObject data;
    private ChangeListener listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** entry key -> parent entry key (null for entries of the header). */
    private final Map<String, String> entryParent = new HashMap<>();
    /** entry item type -> entry key. */
    private final Map<DynamicObjectType, String> entryOfType = new IdentityHashMap<>();
    private int initDepth;
    private boolean dataChanged;
    /** Header properties changed through fields since the last clean point. */
    private final Set<DynamicProperty> changedFields = new LinkedHashSet<>();
    /** Entry keys whose rows were added, removed or replaced since the last clean point. */
    private final Set<String> changedRows = new LinkedHashSet<>();

    public DataModel(MainEntityType type, DynamicObject data) {
        this.type = type;
        this.data = data;
        collectEntries(type, null);
    }

    private void collectEntries(DynamicObjectType t, String parentKey) {
        for (DynamicProperty p : t.getProperties()) {
            if ("entry".equals(p.getType())) {
                entryParent.put(p.getName(), parentKey);
                entryOfType.put(p.getItemType(), p.getName());
                collectEntries(p.getItemType(), p.getName());
            }
        }
    }

    // ---- host side ----

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /** Replaces the bill (refresh, import). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The entry (or sub-entry) key that holds the field, or null for a header field. */
    public String entryOf(String fieldKey) {
        DynamicProperty p = type.findProperty(fieldKey);
        return p == null ? null : entryOfType.get(p.getParent());
    }

    public java.util.Set<String> getEntryKeys() {
        return entryParent.keySet();
    }

    public boolean isTopEntry(String key) {
        return entryParent.containsKey(key) && entryParent.get(key) == null;
    }

    public boolean isEntry(String key) {
        return entryParent.containsKey(key);
    }

    /** The clean point: no data change recorded. */
    public void clearChanges() {
        dataChanged = false;
        changedFields.clear();
        changedRows.clear();
    }

    /** True when changes remain that a close should warn about. */
    public boolean isDirty(boolean fieldsOnly) {
        if (!dataChanged) {
            return false;
        }
        for (DynamicProperty p : changedFields) {
            if (!Boolean.FALSE.equals(data.getDataEntityState().getBizChanged(p.getOrdinal()))) {
                return true;
            }
        }
        return !fieldsOnly && !changedRows.isEmpty();
    }

    // ---- IDataModel ----

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (isEntry(key)) {
            DynamicObject owner = ownerOfEntry(key);
            if (owner != null) {
                owner.set(key, value);
                rowsChanged(key);
            }
            return;
        }
        DynamicProperty p = type.findProperty(key);
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        if (p == null) {
            // a basedata companion "x_id"
            target.set(key, value);
            dataChanged = true;
            return;
        }
        String entryKey = entryOfType.get(p.getParent());
        int rowIndex = entryKey == null ? 0 : entryRows(entryKey).indexOf(target);
        if (!isChange(p, target, value)) {
            return;
        }
        Object oldValue = target.get(key);
        boolean fire = initDepth == 0 && listener != null;
        if (fire) {
            ChangeData cd = new ChangeData(rowIndex, oldValue, newValueOf(p, value));
            listener.beforePropertyChanged(new PropertyChangedArgs(p, new ChangeData[]{cd}));
        }
        target.set(key, value);
        changed(p, entryKey);
        if (fire) {
            ChangeData cd = new ChangeData(rowIndex, oldValue, target.get(key));
            listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{cd}));
        }
    }

    /** The value as it will be stored (basedata resolved to the referenced object). */
    private static Object newValueOf(DynamicProperty p, Object value) {
        if (p.isRef() && value != null && !(value instanceof DynamicObject)) {
            return BusinessDataServiceHelper.loadSingle(value, p.getRefEntity());
        }
        return DynamicObject.convert(p, value);
    }

    private void rowsChanged(String entryKey) {
        changed(null, entryKey);
        if (listener != null) {
            listener.entryRowsChanged(entryKey);
        }
    }

    /** Records a change: a field (p, in the header or in entry entryKey) or, with p null, rows of entryKey. */
    private void changed(DynamicProperty p, String entryKey) {
        dataChanged = true;
        if (p == null) {
            changedRows.add(entryKey);
            return;
        }
        DynamicProperty tracked = entryKey == null ? p : topEntryProperty(entryKey);
        if (tracked != null) {
            changedFields.add(tracked);
            data.getDataEntityState().setBizChanged(tracked.getOrdinal(), true);
        }
    }

    private DynamicProperty topEntryProperty(String entryKey) {
        String k = entryKey;
        while (entryParent.get(k) != null) {
            k = entryParent.get(k);
        }
        return type.getProperty(k);
    }

    /** True when value, converted, differs from the stored one. */
    private static boolean isChange(DynamicProperty p, DynamicObject target, Object value) {
        if (p.isRef()) {
            Object oldPk = target.getRefPk(p.getName());
            Object newPk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (value instanceof DynamicObject && samePk(newPk, null)) {
                return target.getRaw(p.getName()) != value;
            }
            return !samePk(oldPk, newPk);
        }
        Object oldValue = target.get(p.getName());
        Object newValue = DynamicObject.convert(p, value);
        if (p.isCollection()) {
            return oldValue != newValue;
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        return !Objects.equals(oldValue, newValue);
    }

    private static boolean samePk(Object a, Object b) {
        boolean aEmpty = a == null || "0".equals(String.valueOf(a)) || "".equals(String.valueOf(a));
        boolean bEmpty = b == null || "0".equals(String.valueOf(b)) || "".equals(String.valueOf(b));
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** The object holding key: the bill, the given row, or the entry's current row (null if none). */
    private DynamicObject target(String key, int row) {
        DynamicProperty p = type.findProperty(key);
        if (p == null && key.endsWith("_id")) {
            p = type.findProperty(key.substring(0, key.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("No field '" + key + "' in " + type.getName());
        }
        String entryKey = entryOfType.get(p.getParent());
        if (entryKey == null) {
            return data;
        }
        DynamicObjectCollection rows = entryRows(entryKey);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entryKey);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    /** The object that owns the entry: the bill, or the parent entry's current row. */
    private DynamicObject ownerOfEntry(String entryKey) {
        String parent = entryParent.get(entryKey);
        if (parent == null) {
            return data;
        }
        DynamicObjectCollection parentRows = entryRows(parent);
        int r = getEntryCurrentRowIndex(parent);
        return r >= 0 && r < parentRows.size() ? parentRows.get(r) : null;
    }

    private DynamicObjectCollection entryRows(String entryKey) {
        DynamicObject owner = ownerOfEntry(entryKey);
        if (owner == null) {
            DynamicProperty p = type.findProperty(entryKey);
            return new DynamicObjectCollection(p == null ? null : p.getItemType(), null);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * This stub ignores includeEntry and returns the same live bill either way, whereas the
     * platform uses includeEntry to decide whether entry rows are loaded into the returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        return entryRows(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String key, int row) {
        DynamicObjectCollection rows = entryRows(key);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String key) {
        return entryRows(key).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String key) {
        int size = entryRows(key).size();
        if (size == 0) {
            return -1;
        }
        Integer r = currentRows.get(key);
        return r == null || r < 0 || r >= size ? 0 : r;
    }

    @Override
    public int createNewEntryRow(String key) {
        DynamicObject owner = ownerOfEntry(key);
        if (owner == null) {
            return -1;
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(key);
        rows.addNew();
        int index = rows.size() - 1;
        currentRows.put(key, index);
        rowsChanged(key);
        return index;
    }

    @Override
    public void deleteEntryData(String key) {
        DynamicObjectCollection rows = entryRows(key);
        if (!rows.isEmpty()) {
            rows.clear();
            rowsChanged(key);
        }
        currentRows.put(key, -1);
    }

    /** Removes the rows at the given indexes (host entry operations). */
    public void deleteEntryRows(String key, int[] indexes) {
        DynamicObjectCollection rows = entryRows(key);
        List<Integer> sorted = new ArrayList<>();
        for (int i : indexes) {
            if (i >= 0 && i < rows.size() && !sorted.contains(i)) {
                sorted.add(i);
            }
        }
        sorted.sort((a, b) -> b - a);
        for (int i : sorted) {
            rows.remove(i);
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
        if (!sorted.isEmpty()) {
            rowsChanged(key);
        }
    }

    /** Resolves basedata from their "x_id" companions on each row. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
                if (p.isRef()) {
                    Object pk = row.getRefPk(p.getName());
                    if (pk != null) {
                        row.get(p.getName());
                    }
                } else if ("entry".equals(p.getType())) {
                    updateEntryCache(row.getDynamicObjectCollection(p.getName()));
                }
            }
        }
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        if (changed) {
            dataChanged = true;
        } else {
            clearChanges();
        }
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }
}
