// Stand-in of the platform (kd.bos) for running the plugins here: a combo field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }
}
