// Stand-in of the platform (kd.bos) for running the plugins here: a field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TipsListener;

public class FieldEdit extends Control {
    private final List<TipsListener> tipsListeners = new ArrayList<>();
    private Boolean mustInput;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addTipsListener(TipsListener l) {
        tipsListeners.add(l);
    }

    public List<TipsListener> getTipsListeners() {
        return tipsListeners;
    }

    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Null until set. */
    public Boolean getMustInput() {
        return mustInput;
    }
}
