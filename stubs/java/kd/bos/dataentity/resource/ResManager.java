// Stand-in of the platform (kd.bos) for running the plugins here: localized texts; the given text is returned unchanged.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resId, String project, Object... args) {
        return text;
    }
}
