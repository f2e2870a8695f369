package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;

/**
 * A report tab of a page: its key (the report's node) and its caption.
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;
    private final String tabName;

    public TabInfo(String tabKey, String tabName) {
        this.tabKey = tabKey;
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }
}
