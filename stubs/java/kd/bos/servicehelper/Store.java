// Stand-in of the platform (kd.bos) for running the plugins here: the in-memory database (internal, not a platform class).
package kd.bos.servicehelper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Saved objects per entity, kept as detached copies whose basedata references are pks. Loads hand out copies.
 * Also evaluates QFilters and dotted paths over the stored objects.
 */
public final class Store {
    /**
     * Ids come from this in-memory counter, which reset() sets back to 1000000, not from the
     * platform's id generation.
     */
    private static final long FIRST_ID = 1_000_000L;
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = FIRST_ID;

    private Store() {
    }

    /** Empties the store and resets ids, request context, root org, permissions, code rules, links, attachments. */
    public static synchronized void reset() {
        DATA.clear();
        nextId = FIRST_ID;
        RequestContext.reset();
        OrgUnitServiceHelper.reset();
        PermissionServiceHelper.reset();
        CodeRuleServiceHelper.reset();
        BFTrackerServiceHelper.reset();
        AttachmentServiceHelper.reset();
    }

    /** A new unique id (starting at 1000000 after reset). */
    public static synchronized long nextId() {
        return nextId++;
    }

    /** The normal form of a pk: numbers and numeric Strings give Long, other Strings stay; null stays null. */
    public static Object key(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk).trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        return s;
    }

    /** The stored object itself (do not change it), or null. */
    public static synchronized DynamicObject stored(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> rows = DATA.get(entity);
        return rows == null ? null : rows.get(key(pk));
    }

    /** The stored objects of an entity (do not change them). */
    public static synchronized List<DynamicObject> all(String entity) {
        LinkedHashMap<Object, DynamicObject> rows = DATA.get(entity);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The entities that have stored objects. */
    public static synchronized Set<String> entities() {
        return new java.util.HashSet<>(DATA.keySet());
    }

    /** Saves: assigns ids where 0 (bill, entry rows, multibasedata rows) on obj, then keeps a detached copy. */
    public static synchronized void put(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getParent() != null) {
            throw new IllegalArgumentException("Only whole entities can be saved, not rows of " + type.getName());
        }
        assignIds(obj);
        DATA.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), obj.copyForStore());
    }

    /** Removes a stored object; true when it existed. */
    public static synchronized boolean remove(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> rows = DATA.get(entity);
        return rows != null && rows.remove(key(pk)) != null;
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = key(obj.getPkValue());
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            obj.set("id", nextId());
        }
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (!p.isCollection()) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.getRaw(p.getName());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                assignIds(row);
                if (row.getDynamicObjectType().getProperty("seq") != null && row.getInt("seq") == 0) {
                    row.set("seq", i + 1);
                }
                if (row.getDynamicObjectType().getProperty("fpkid") != null && row.getLong("fpkid") == 0) {
                    row.set("fpkid", row.getPkValue());
                }
            }
        }
    }

    // ---------------------------------------------------------------- filters

    /** True when the stored object matches all filters (null entries ignored). */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        return matches(obj, filters, Collections.<String, DynamicObject>emptyMap());
    }

    /**
     * True when the object matches all filters. bound fixes entry rows (entry key to row): conditions on those
     * entries are tested on that row only; other entries match when one row meets all their conditions.
     */
    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        List<List<QFilter>> dnf = new ArrayList<>();
        dnf.add(new ArrayList<>());
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    dnf = QFilter.cross(dnf, f.toDnf());
                }
            }
        }
        for (List<QFilter> group : dnf) {
            List<Cond> conds = new ArrayList<>();
            for (QFilter f : group) {
                conds.add(Cond.of(f));
            }
            if (all(obj, conds, bound)) {
                return true;
            }
        }
        return false;
    }

    private static final class Cond {
        List<String> path;
        boolean year;
        String cp;
        Object value;

        static Cond of(QFilter f) {
            Cond c = new Cond();
            String prop = f.getProperty().trim();
            if (prop.toUpperCase().startsWith("YEAR(") && prop.endsWith(")")) {
                c.year = true;
                prop = prop.substring(5, prop.length() - 1).trim();
            }
            c.path = Arrays.asList(prop.split("\\."));
            c.cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
            c.value = f.getValue();
            return c;
        }

        Cond rest() {
            Cond c = new Cond();
            c.path = path.subList(1, path.size());
            c.year = year;
            c.cp = cp;
            c.value = value;
            return c;
        }
    }

    private static boolean all(DynamicObject obj, List<Cond> conds, Map<String, DynamicObject> bound) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Map<String, List<Cond>> groups = new LinkedHashMap<>();
        for (Cond c : conds) {
            if (c.path.size() == 1) {
                if (!test(leaf(obj, c.path.get(0)), c)) {
                    return false;
                }
            } else {
                groups.computeIfAbsent(c.path.get(0), k -> new ArrayList<>()).add(c.rest());
            }
        }
        for (Map.Entry<String, List<Cond>> g : groups.entrySet()) {
            String name = g.getKey();
            DynamicProperty p = property(type, name);
            List<Cond> rest = g.getValue();
            if ("entry".equals(p.getType())) {
                DynamicObject row = bound.get(name);
                if (row != null) {
                    if (!all(row, rest, bound)) {
                        return false;
                    }
                } else if (!anyRow((DynamicObjectCollection) obj.getRaw(name), rest, bound)) {
                    return false;
                }
            } else if ("multibasedata".equals(p.getType())) {
                List<Cond> onRow = new ArrayList<>();
                for (Cond c : rest) {
                    if (p.getItemType().getProperty(c.path.get(0)) == null) {
                        Cond via = new Cond();
                        via.path = new ArrayList<>(c.path);
                        via.path.add(0, "fbasedataid");
                        via.year = c.year;
                        via.cp = c.cp;
                        via.value = c.value;
                        onRow.add(via);
                    } else {
                        onRow.add(c);
                    }
                }
                if (!anyRow((DynamicObjectCollection) obj.getRaw(name), onRow, bound)) {
                    return false;
                }
            } else if (p.isRef()) {
                List<Cond> deeper = new ArrayList<>();
                for (Cond c : rest) {
                    if (c.path.size() == 1 && "id".equals(c.path.get(0))) {
                        if (!test(obj.getRefPk(name), c)) {
                            return false;
                        }
                    } else {
                        deeper.add(c);
                    }
                }
                if (!deeper.isEmpty()) {
                    DynamicObject ref = obj.peekRef(name);
                    if (ref == null) {
                        for (Cond c : deeper) {
                            if (!test(null, c)) {
                                return false;
                            }
                        }
                    } else if (!all(ref, deeper, bound)) {
                        return false;
                    }
                }
            } else {
                throw new IllegalArgumentException("'" + name + "' of " + type.getName() + " has no sub-fields");
            }
        }
        return true;
    }

    private static boolean anyRow(DynamicObjectCollection rows, List<Cond> conds, Map<String, DynamicObject> bound) {
        for (DynamicObject row : rows) {
            if (all(row, conds, bound)) {
                return true;
            }
        }
        return false;
    }

    private static DynamicProperty property(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property '" + name + "' in " + type.getName() + " (metadata)");
        }
        return p;
    }

    /** Value of a single field for filters: basedata give their pk, multibasedata and entries a list of pks. */
    private static Object leaf(DynamicObject obj, String name) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                return obj.getRefPk(ref.getName());
            }
        }
        p = property(type, name);
        if (p.isRef()) {
            return obj.getRefPk(name);
        }
        if (p.isCollection()) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(name)) {
                pks.add("multibasedata".equals(p.getType()) ? row.getRefPk("fbasedataid") : key(row.getPkValue()));
            }
            return new MultiValue(pks);
        }
        return obj.getRaw(name);
    }

    private static final class MultiValue {
        final List<Object> values;

        MultiValue(List<Object> values) {
            this.values = values;
        }
    }

    private static boolean test(Object field, Cond c) {
        if (field instanceof MultiValue) {
            List<Object> values = ((MultiValue) field).values;
            boolean negative = "!=".equals(c.cp) || "not in".equals(c.cp);
            for (Object v : values) {
                boolean r = test(v, c);
                if (negative && !r) {
                    return false;
                }
                if (!negative && r) {
                    return true;
                }
            }
            return negative && (!values.isEmpty() || "not in".equals(c.cp) && list(c.value).isEmpty());
        }
        if (c.year && field instanceof Date) {
            field = ((Date) field).toInstant().atZone(ZoneId.systemDefault()).getYear();
        }
        switch (c.cp) {
            case "=":
                return field == null ? c.value == null || isZero(c.value) : c.value != null && eq(field, c.value);
            case "!=":
                return field != null && c.value != null && !eq(field, c.value);
            case "in":
                if (field == null) {
                    return false;
                }
                for (Object v : list(c.value)) {
                    if (v != null && eq(field, v)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                List<Object> values = list(c.value);
                if (values.isEmpty()) {
                    return true;
                }
                if (field == null) {
                    return false;
                }
                for (Object v : values) {
                    if (v != null && eq(field, v)) {
                        return false;
                    }
                }
                return true;
            case "<":
                return field != null && c.value != null && compare(field, c.value) < 0;
            case "<=":
                return field != null && c.value != null && compare(field, c.value) <= 0;
            case ">=":
                return field != null && c.value != null && compare(field, c.value) >= 0;
            default:
                // Only =, !=, in, not in, <, <= and >= are evaluated; any other operator,
                // including > and like, throws here, whereas platform queries accept them.
                throw new IllegalArgumentException("Operator not in the stand-in: " + c.cp);
        }
    }

    private static boolean isZero(Object v) {
        Object n = norm(v);
        return n instanceof BigDecimal && ((BigDecimal) n).signum() == 0;
    }

    private static List<Object> list(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static Object numeric(Object v) {
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;
    }

    /** Both values normalized; a String beside a number is read as a number when it is one. */
    private static Object[] normPair(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof BigDecimal && b instanceof String) {
            b = numeric(b);
        } else if (b instanceof BigDecimal && a instanceof String) {
            a = numeric(a);
        }
        return new Object[]{a, b};
    }

    /** Equality across Integer/Long/BigDecimal/numeric Strings, booleans as 1/0, Dates by time, else as text. */
    public static boolean eq(Object x, Object y) {
        Object[] ab = normPair(x, y);
        Object a = ab[0];
        Object b = ab[1];
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** Ordering: numbers by value, Dates by time, Strings lexicographically; null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        Object[] ab = normPair(x, y);
        Object a = ab[0];
        Object b = ab[1];
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    // ---------------------------------------------------------------- paths and queries

    /** The select list split leniently: trimmed, empty items skipped. */
    public static List<String> fields(String select) {
        List<String> out = new ArrayList<>();
        if (select == null) {
            return out;
        }
        for (String s : select.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The stored objects of an entity matching all filters, in store order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            if (matches(obj, filters)) {
                out.add(obj);
            }
        }
        return out;
    }

    /** Sorts objects by an orderBy like "year desc, billno". */
    public static void sort(List<DynamicObject> objs, String orderBy) {
        List<String> keys = fields(orderBy);
        if (keys.isEmpty()) {
            return;
        }
        objs.sort((x, y) -> {
            for (String k : keys) {
                String[] parts = k.split("\\s+");
                boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                Map<String, DynamicObject> none = Collections.emptyMap();
                int c = compare(value(x, parts[0], none), value(y, parts[0], none));
                if (c != 0) {
                    return desc ? -c : c;
                }
            }
            return 0;
        });
    }

    /** The entry keys (outer to inner) that a dotted field runs through. */
    public static List<String> entryChain(DynamicObjectType type, String field) {
        List<String> chain = new ArrayList<>();
        for (String seg : field.split("\\.")) {
            DynamicProperty p = type.getProperty(seg);
            if (p == null || !"entry".equals(p.getType())) {
                break;
            }
            chain.add(seg);
            type = p.getItemType();
        }
        return chain;
    }

    /**
     * The value of a dotted path on a (stored) object: basedata give their pk when the path ends at them, entries
     * are read on the bound row (else the first row). Null when a reference or row is missing.
     */
    public static Object value(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        String[] segs = path.split("\\.");
        DynamicObject cur = obj;
        for (int i = 0; i < segs.length; i++) {
            if (cur == null) {
                return null;
            }
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getDynamicObjectType().getProperty(seg);
            if (p == null) {
                Object leaf = leaf(cur, seg);
                return last ? leaf : null;
            }
            if ("entry".equals(p.getType()) || "multibasedata".equals(p.getType())) {
                DynamicObjectCollection rows = (DynamicObjectCollection) cur.getRaw(seg);
                DynamicObject row = bound.containsKey(seg) ? bound.get(seg) : (rows.isEmpty() ? null : rows.get(0));
                if ("multibasedata".equals(p.getType())) {
                    if (last) {
                        return row == null ? null : row.getRefPk("fbasedataid");
                    }
                    if (row != null && row.getDynamicObjectType().getProperty(segs[i + 1]) == null) {
                        row = row.peekRef("fbasedataid");
                    }
                }
                if (last) {
                    return row == null ? null : key(row.getPkValue());
                }
                cur = row;
            } else if (p.isRef()) {
                if (last || (i == segs.length - 2 && "id".equals(segs[i + 1]))) {
                    return cur.getRefPk(seg);
                }
                cur = cur.peekRef(seg);
            } else {
                if (!last) {
                    throw new IllegalArgumentException("'" + seg + "' of " + cur.getDynamicObjectType().getName()
                            + " has no sub-fields");
                }
                Object v = cur.getRaw(seg);
                return v instanceof Date ? new Date(((Date) v).getTime()) : v;
            }
        }
        return null;
    }

    /** The property type of a dotted path's value in query rows ("long" for basedata pks). */
    public static String valueType(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            DynamicProperty p = type.getProperty(segs[i]);
            if (p == null) {
                return "raw";
            }
            boolean last = i == segs.length - 1;
            if (last) {
                if (p.isRef() || p.isCollection()) {
                    return "pk";
                }
                return p.getType();
            }
            if (p.isCollection()) {
                type = p.getItemType();
                if ("multibasedata".equals(p.getType()) && type.getProperty(segs[i + 1]) == null) {
                    type = EntityMetadataCache.getDataEntityType(type.getProperty("fbasedataid").getRefEntity());
                }
            } else if (p.isRef()) {
                if (i == segs.length - 2 && "id".equals(segs[i + 1])) {
                    return "pk";
                }
                type = EntityMetadataCache.getDataEntityType(p.getRefEntity());
            } else {
                return "raw";
            }
        }
        return "raw";
    }
}
