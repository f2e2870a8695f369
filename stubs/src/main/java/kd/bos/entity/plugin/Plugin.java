// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.plugin;

/** A plug-in class registered on a form. */
public class Plugin {
    private final String className;
    private final boolean enabled = true;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
