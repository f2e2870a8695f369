// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form;

/** Which plug-in hears that a shown form closed, and under which action id (a serialised copy keeps only the id). */
public class CloseCallBack implements java.io.Serializable {
    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
