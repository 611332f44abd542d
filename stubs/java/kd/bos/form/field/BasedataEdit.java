// Stand-in of the platform (kd.bos) for running the plugins here: a basedata (F7) field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeQuickAddNewListener> quickAddListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        f7Listeners.add(l);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener l) {
        quickAddListeners.add(l);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public List<BeforeQuickAddNewListener> getBeforeQuickAddNewListeners() {
        return quickAddListeners;
    }
}
