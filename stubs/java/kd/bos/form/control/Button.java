// Stand-in of the platform (kd.bos) for running the plugins here: a button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> listeners = new ArrayList<>();

    public Button(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener l) {
        listeners.add(l);
    }

    public List<ClickListener> getClickListeners() {
        return listeners;
    }
}
