// Stand-in of the platform (kd.bos) for running the plugins here: listener of attachment uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
