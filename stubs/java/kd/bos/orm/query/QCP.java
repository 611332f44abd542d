// Stand-in of the platform (kd.bos) for running the plugins here: filter operators.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
}
