// Stand-in of the platform (kd.bos) for running the plugins here: the logger factory; errors go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return e -> System.err.println(type.getSimpleName() + ": " + e);
    }
}
