// Stand-in of the platform (kd.bos) for running the plugins here: the ways a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage
}
