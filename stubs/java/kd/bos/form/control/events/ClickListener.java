// Stand-in of the platform (kd.bos) for running the plugins here: listener of button clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
