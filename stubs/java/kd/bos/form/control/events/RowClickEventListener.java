// Stand-in of the platform (kd.bos) for running the plugins here: listener of entry row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
