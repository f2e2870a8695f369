// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins of one page, in the order the form metadata names them. */
public class FormViewPluginProxy {
    private final List<Object> plugIns = new ArrayList<>();

    public void registerPlugIn(Object plugIn) {
        plugIns.add(plugIn);
    }

    public List<Object> getPlugIns() {
        return plugIns;
    }

    public Object getPlugin(String name) {
        for (Object plugIn : plugIns) {
            if (plugIn.getClass().getName().equals(name) || plugIn.getClass().getSimpleName().equals(name)) {
                return plugIn;
            }
        }
        return null;
    }
}
