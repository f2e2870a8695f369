// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

/** A spread action bound to a plug-in; each action does nothing unless overridden. */
public class SpreadActionAdapter implements ISpreadAction {
    protected final AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }
}
