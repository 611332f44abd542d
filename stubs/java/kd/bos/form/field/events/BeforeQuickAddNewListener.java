// Stand-in of the platform (kd.bos) for running the plugins here: listener of quick-add on a basedata field.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
