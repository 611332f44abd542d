// Stand-in of the platform (kd.bos) for running the plugins here: listener of field tips.
package kd.bos.form.control.events;

public interface TipsListener {
    void beforeShowTips(BeforeShowTipsEvent e);

    void afterShowTips(AfterShowTipsEvent e);
}
