// Stand-in of the platform (kd.bos) for running the plugins here: an org field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class OrgEdit extends BasedataEdit {
    public OrgEdit(String key, IFormView view) {
        super(key, view);
    }
}
