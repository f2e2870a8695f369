// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.spread;

import java.util.Map;

import kd.bos.form.control.Control;

/** A spreadsheet control: what the client last posted, and the values sent to it (recorded). */
public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo;

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public void setPostDataInfo(SpreadPostDataInfo postDataInfo) {
        this.postDataInfo = postDataInfo;
    }

    public void updateValue(Map<String, Object> values) {
        record("update value " + values);
    }
}
