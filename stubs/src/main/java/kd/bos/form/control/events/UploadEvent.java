// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
