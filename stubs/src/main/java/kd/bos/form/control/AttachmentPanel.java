// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploaded files at the given urls. */
    public void upload(Object[] urls) {
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(new UploadEvent(this, urls, key));
        }
    }
}
