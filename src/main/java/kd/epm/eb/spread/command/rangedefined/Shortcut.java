package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A key combination registered on the spread: pressing key with the given modifiers calls back the
 * plug-in with the action name.
 */
public class Shortcut implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;

    private String key;

    private boolean ctrl;

    private boolean shift;

    private boolean alt;

    private boolean meta;

    public Shortcut(String action, String key, boolean ctrl, boolean shift, boolean alt, boolean meta) {
        this.action = action;
        this.key = key;
        this.ctrl = ctrl;
        this.shift = shift;
        this.alt = alt;
        this.meta = meta;
    }

    public String getAction() {
        return action;
    }

    public String getKey() {
        return key;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isAlt() {
        return alt;
    }

    public boolean isMeta() {
        return meta;
    }
}
