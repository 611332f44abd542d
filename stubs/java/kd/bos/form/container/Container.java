// Stand-in of the platform (kd.bos) for running the plugins here: a container of controls.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {
    public Container(String key, IFormView view) {
        super(key, view);
    }

    /** The keys are removed from the layout (they count as hidden). */
    public void deleteControls(String... keys) {
        getView().setVisible(false, keys);
    }
}
