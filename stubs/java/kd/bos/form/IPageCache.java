// Stand-in of the platform (kd.bos) for running the plugins here: the per-page String cache.
package kd.bos.form;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);
}
