// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

/** Which plug-in hears the answer to a confirm box, under which callback id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
