// Stand-in of the platform (kd.bos) for running the plugins here: deleting from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.Store;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * With a root type, removes stored objects by pk; with an entry type, walks bills of its root type
 * recursively, dropping rows of that entry name whose pk matches; returns the number removed.
 */
public class DeleteServiceHelper {

    /** Deletes stored objects of an entity type, or with an entry type the entry rows with those pks. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        if (type.getParent() == null) {
            for (Object pk : pks) {
                if (Store.remove(type.getName(), pk)) {
                    count++;
                }
            }
            return count;
        }
        Set<Object> keys = new HashSet<>();
        for (Object pk : pks) {
            keys.add(Store.key(pk));
        }
        for (DynamicObject bill : Store.all(type.getRootType().getName())) {
            count += removeRows(bill, type.getName(), keys);
        }
        return count;
    }

    private static int removeRows(DynamicObject obj, String rowType, Set<Object> keys) {
        int count = 0;
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (!"entry".equals(p.getType())) {
                continue;
            }
            Iterator<DynamicObject> it = ((DynamicObjectCollection) obj.getRaw(p.getName())).iterator();
            while (it.hasNext()) {
                DynamicObject row = it.next();
                if (p.getName().equals(rowType) && keys.contains(Store.key(row.getPkValue()))) {
                    it.remove();
                    count++;
                } else {
                    count += removeRows(row, rowType, keys);
                }
            }
        }
        return count;
    }
}
