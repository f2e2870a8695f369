// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {
    private final SpreadPostDataInfo postData;

    public SpreadEvent(Object source, SpreadPostDataInfo postData) {
        super(source);
        this.postData = postData;
    }

    public SpreadPostDataInfo getPostData() {
        return postData;
    }
}
