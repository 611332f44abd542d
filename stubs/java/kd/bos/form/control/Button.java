// Stand-in of the platform (kd.bos) for running the plugins here: a button.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    public Button(String key, IFormView view) {
        super(key, view);
    }

    public void addClickListener(ClickListener l) {
    }
}
