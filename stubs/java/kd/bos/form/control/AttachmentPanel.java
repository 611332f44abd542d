// Stand-in of the platform (kd.bos) for running the plugins here: an attachment panel.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener l) {
        listeners.add(l);
    }

    public List<UploadListener> getUploadListeners() {
        return listeners;
    }
}
