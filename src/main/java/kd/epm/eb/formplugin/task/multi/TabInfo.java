package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A report tab of a page: its key (the report's node) and its caption.
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;
    private final String tabName;
    private final Map<String, Object> userObjects = new HashMap<>();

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

    /** What the page keeps with the tab, such as its report process ("reportProcess"). */
    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObjects.put(key, value);
    }
}
