// Stand-in of the platform (kd.bos) for running the plugins here: listener of tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
