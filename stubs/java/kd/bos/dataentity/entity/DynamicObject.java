// Stand-in of the platform (kd.bos) for running the plugins here: a data entity (bill, basedata, entry row or query row) typed by its metadata.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.Store;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A data entity typed by DynamicObjectType whose values sit in one map, filled at creation with
 * each property's default or an empty collection. Basedata set by pk is held as a pending
 * reference and loaded on first get. A name ending in "_id" reads or writes the pk of the basedata
 * property it names.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                values.put(p.getName(), new DynamicObjectCollection(p.getItemType(), this));
            } else {
                values.put(p.getName(), p.getDefault());
            }
        }
    }

    // ---- getters ----

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = companionOf(name);
            if (ref == null) {
                throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
            }
            Object pk = getRefPk(ref.getName());
            return pk == null ? 0L : pk;
        }
        Object v = values.get(name);
        if (v instanceof PendingRef) {
            DynamicObject resolved = ((PendingRef) v).resolve(p.getRefEntity());
            if (resolved != null) {
                values.put(name, resolved);
            }
            return resolved;
        }
        return v;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? toLong(((DynamicObject) v).getPkValue()) : toLong(v);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(String name, boolean zeroIfNull) {
        BigDecimal v = getBigDecimal(name);
        return v == null && zeroIfNull ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : values.get("id");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    // ---- setter ----

    /** Sets a property (converted to its type); never fires events. "x_id" sets the pk of basedata x. */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = companionOf(name);
            if (ref == null) {
                throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
            }
            values.put(ref.getName(), convert(ref, value));
            return;
        }
        values.put(name, convert(p, value));
    }

    // ---- copies ----

    /** A deep, detached copy with all entry rows; basedata kept by reference. */
    public DynamicObject copy() {
        return copy(false);
    }

    /** Stand-in internal: a deep copy whose basedata references are held as pks (what the store keeps). */
    public DynamicObject copyForStore() {
        return copy(true);
    }

    private DynamicObject copy(boolean refsAsPks) {
        DynamicObject c = new DynamicObject(type, true);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), c);
                for (DynamicObject row : src) {
                    rows.add(row.copy(refsAsPks));
                }
                v = rows;
            } else if (v instanceof DynamicObject && refsAsPks) {
                DynamicObject ref = (DynamicObject) v;
                v = new PendingRef(Store.key(ref.getPkValue()), ref);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    private DynamicObject(DynamicObjectType type, boolean bare) {
        this.type = type;
    }

    // ---- references without loading ----

    /** Stand-in internal: the pk held by basedata property name (without loading it), or null. */
    public Object getRefPk(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return Store.key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof PendingRef) {
            return ((PendingRef) v).pk;
        }
        return null;
    }

    /** Stand-in internal: the referenced object without copying or caching it (the stored one if any), or null. */
    public DynamicObject peekRef(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof PendingRef) {
            PendingRef r = (PendingRef) v;
            DynamicObject stored = Store.stored(type.getProperty(name).getRefEntity(), r.pk);
            return stored != null ? stored : r.fallback;
        }
        return null;
    }

    /** Stand-in internal: the raw value of a property (collections live, basedata not resolved). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    private DynamicProperty companionOf(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
        return ref != null && ref.isRef() ? ref : null;
    }

    // ---- conversion ----

    /** Converts a value to what property p holds: BigDecimal for decimals, a (lazy) reference for basedata, etc. */
    public static Object convert(DynamicProperty p, Object v) {
        switch (p.getType()) {
            case "text":
            case "combo":
                if (v == null || v instanceof String) {
                    return v;
                }
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
            case "integer":
                return (int) toLong(v);
            case "long":
                return toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            case "decimal":
                return toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "pk":
                Object k = Store.key(v);
                return k == null ? 0L : k;
            case "basedata":
            case "org":
                if (v == null || v instanceof DynamicObject || v instanceof PendingRef) {
                    return v;
                }
                Object pk = Store.key(v);
                if (pk == null || Long.valueOf(0L).equals(pk)) {
                    return null;
                }
                return new PendingRef(pk, null);
            case "entry":
            case "multibasedata":
                return toCollection(p, v);
            default:
                return v;
        }
    }

    private static DynamicObjectCollection toCollection(DynamicProperty p, Object v) {
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(p.getItemType(), null);
        Iterable<?> items;
        if (v == null) {
            return c;
        } else if (v instanceof Collection) {
            items = (Collection<?>) v;
        } else if (v instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) v);
        } else {
            items = java.util.Collections.singletonList(v);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).type == p.getItemType()) {
                c.add((DynamicObject) item);
            } else if ("multibasedata".equals(p.getType())) {
                c.addNew().set("fbasedataid", item);
            }
        }
        return c;
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM", "yyyy"};
        for (String pattern : patterns) {
            if (s.length() == pattern.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(pattern);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    /** A basedata reference held by its pk until first read; fallback is the object it was set from, if any. */
    static final class PendingRef {
        final Object pk;
        final DynamicObject fallback;

        PendingRef(Object pk, DynamicObject fallback) {
            this.pk = pk;
            this.fallback = fallback;
        }

        DynamicObject resolve(String entity) {
            DynamicObject loaded = entity == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
            return loaded != null ? loaded : fallback;
        }
    }
}
