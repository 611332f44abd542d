// Stand-in of the platform (kd.bos) for running the plugins here: a tip shown.
package kd.bos.form.control.events;

import java.util.EventObject;

public class AfterShowTipsEvent extends EventObject {
    public AfterShowTipsEvent(Object source) {
        super(source);
    }
}
