// Stand-in of the platform (kd.bos) for running the plugins here: kinds of confirm boxes.
package kd.bos.form;

public enum ConfirmTypes {
    Wait
}
