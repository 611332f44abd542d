// Stand-in of the platform (kd.bos) for running the plugins here: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
