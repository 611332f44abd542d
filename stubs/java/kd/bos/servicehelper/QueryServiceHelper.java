// Stand-in of the platform (kd.bos) for running the plugins here: flat queries over the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds each result row by scanning every stored object of the entity: the deepest entry chain
 * among the selected fields sets the nesting, bind yields one binding per combination of entry
 * rows along it, and each binding passing the filters gives one row.
 */
public class QueryServiceHelper {

    /**
     * Flat rows keyed by the exact select strings (dotted ones too); a plainly selected basedata gives its id.
     * Selecting entry fields gives one row per matching entry row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> fields = Store.fields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> chain = new ArrayList<>();
        for (String f : fields) {
            if (rowType.getProperty(f) == null) {
                rowType.addProperty(new DynamicProperty(f, Store.valueType(type, f)));
            }
            List<String> c = Store.entryChain(type, f);
            if (c.size() > chain.size()) {
                chain = c;
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : Store.all(entity)) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bind(obj, chain, 0, new HashMap<>(), bindings);
            for (Map<String, DynamicObject> bound : bindings) {
                if (Store.matches(obj, filters, bound)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String f : fields) {
                        row.set(f, Store.value(obj, f, bound));
                    }
                    out.add(row);
                }
            }
        }
        return out;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.stored(entity, pk) != null;
    }

    private static void bind(DynamicObject obj, List<String> chain, int level, Map<String, DynamicObject> bound,
                             List<Map<String, DynamicObject>> out) {
        if (level == chain.size()) {
            out.add(new HashMap<>(bound));
            return;
        }
        String key = chain.get(level);
        for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(key)) {
            bound.put(key, row);
            bind(row, chain, level + 1, bound, out);
            bound.remove(key);
        }
    }
}
