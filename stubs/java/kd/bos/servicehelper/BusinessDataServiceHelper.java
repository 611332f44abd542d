// Stand-in of the platform (kd.bos) for running the plugins here: loading full objects from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.List;

public class BusinessDataServiceHelper {

    /** A detached copy of the stored object, or null. pk may be long, Long, Integer or a numeric String. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject stored = Store.stored(entity, pk);
        return stored == null ? null : stored.copy();
    }

    /** Loads by pk through a type; an entry row type gives the stored row with that pk, else a record with that pk read into the row type. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        if (type.getParent() == null) {
            return loadSingle(pk, type.getName());
        }
        Object key = Store.key(pk);
        for (DynamicObject bill : Store.all(type.getRootType().getName())) {
            DynamicObject row = findRow(bill, type, key);
            if (row != null) {
                return row.copy();
            }
        }
        for (String entity : Store.entities()) {
            DynamicObject record = Store.stored(entity, key);
            if (record != null) {
                return readInto(record, type);
            }
        }
        return null;
    }

    /**
     * selectFields is ignored in this stub, so the returned copy carries every stored property,
     * whereas the platform loads only the selected fields.
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters);
        return found.isEmpty() ? null : found.get(0).copy();
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * selectFields is ignored here too: each copy holds all stored properties, unlike the
     * platform, which fills only the selected fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = Store.find(entity, filters);
        Store.sort(found, orderBy);
        DynamicObject[] out = new DynamicObject[found.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = found.get(i).copy();
        }
        return out;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static DynamicObject findRow(DynamicObject obj, DynamicObjectType rowType, Object key) {
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (!"entry".equals(p.getType())) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(p.getName())) {
                if (row.getDynamicObjectType().getName().equals(rowType.getName())
                        && key.equals(Store.key(row.getPkValue()))) {
                    return row;
                }
                DynamicObject inner = findRow(row, rowType, key);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** A new object of the type holding the same-named properties of src (entries row by row). */
    private static DynamicObject readInto(DynamicObject src, DynamicObjectType type) {
        DynamicObject out = new DynamicObject(type);
        DynamicObjectType srcType = src.getDynamicObjectType();
        for (DynamicProperty p : type.getProperties()) {
            DynamicProperty sp = srcType.getProperty(p.getName());
            if (sp == null) {
                continue;
            }
            if (p.isCollection() && sp.isCollection()) {
                DynamicObjectCollection rows = out.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) src.getRaw(sp.getName())) {
                    rows.add(readInto(row, p.getItemType()));
                }
            } else if (p.isRef() && sp.isRef()) {
                out.set(p.getName(), src.getRefPk(sp.getName()));
            } else if (!p.isCollection() && !sp.isCollection() && !sp.isRef()) {
                out.set(p.getName(), src.getRaw(sp.getName()));
            }
        }
        return out;
    }
}
