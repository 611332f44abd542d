// Stand-in of the platform (kd.bos) for running the plugins here: a tip about to be shown.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeShowTipsEvent extends EventObject {
    private boolean cancel;

    public BeforeShowTipsEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
