// Stand-in of the platform (kd.bos) for running the plugins here: a database route.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
