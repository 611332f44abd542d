// Stand-in of the platform (kd.bos) for running the plugins here: localized texts; the given text is returned, formatted only when args are given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDStringExt(String text, String resId, String project, Object... args) {
        return loadKDString(text, resId, project, args);
    }
}
