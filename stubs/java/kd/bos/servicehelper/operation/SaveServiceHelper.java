// Stand-in of the platform (kd.bos) for running the plugins here: saving to the store at once (no operation, no events).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Store;

public class SaveServiceHelper {

    /** Stores detached copies; ids are assigned on the given objects (and their rows) where 0. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.put(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        Store.put(obj);
    }
}
