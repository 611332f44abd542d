// Stand-in of the platform (kd.bos) for running the plugins here: listener of F7 (basedata picker) opening.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
