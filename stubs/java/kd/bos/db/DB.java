// Stand-in of the platform (kd.bos) for running the plugins here: ids and the raw SQL "SELECT a FROM t WHERE c = ?" over the store.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB {
    private static final Pattern SELECT = Pattern.compile(
            "(?i)\\s*select\\s+(\\w+)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*");

    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /** Runs "SELECT col FROM table WHERE col = ?" over the stored objects, through the metadata table/column names. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // Unlike the platform, which runs any SQL on the database behind the route, this stub
        // accepts only a single-condition SELECT, ignores algoKey and route, and throws
        // IllegalArgumentException for anything else.
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL not supported by the stand-in: " + sql);
        }
        String table = m.group(2);
        String where = m.group(3);
        Object param = params == null || params.length == 0 ? null : params[0];
        List<Row> rows = new ArrayList<>();
        for (String entity : Store.entities()) {
            for (DynamicObject obj : Store.all(entity)) {
                collect(obj, obj.getDynamicObjectType(), table, where, param, rows);
            }
        }
        return rows::iterator;
    }

    private static void collect(DynamicObject obj, DynamicObjectType type, String table, String where, Object param,
                                List<Row> rows) {
        if (table.equalsIgnoreCase(type.getTable())) {
            DynamicProperty wp = column(type, where);
            Object v = wp.isRef() ? obj.getRefPk(wp.getName()) : obj.getRaw(wp.getName());
            if (v != null && param != null && Store.eq(v, param)) {
                // Each match adds an empty Row, so the selected column (group 1) is never read,
                // whereas the platform's rows carry the selected values.
                rows.add(new Row() {
                });
            }
        }
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getType())) {
                for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(p.getName())) {
                    collect(row, p.getItemType(), table, where, param, rows);
                }
            }
        }
    }

    private static DynamicProperty column(DynamicObjectType type, String column) {
        for (DynamicProperty p : type.getProperties()) {
            if (column.equalsIgnoreCase(p.getColumn())) {
                return p;
            }
        }
        String plain = column.toLowerCase().startsWith("f") ? column.substring(1) : column;
        for (DynamicProperty p : type.getProperties()) {
            if (p.getName().equalsIgnoreCase(plain)) {
                return p;
            }
        }
        throw new IllegalArgumentException("No column " + column + " in table " + type.getTable() + " (metadata)");
    }
}
