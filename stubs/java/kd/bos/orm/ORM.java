// Stand-in of the platform (kd.bos) for running the plugins here: unique ids.
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.servicehelper.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return Store.nextId();
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return DB.genLongIds(null, count);
    }
}
