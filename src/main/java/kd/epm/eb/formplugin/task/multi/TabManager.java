package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The report tabs open on a page, in the order they were opened, and the selected one.
 */
public class TabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, TabInfo> tabs = new LinkedHashMap<>();

    private String selectedTabKey;

    /** Adds the tab, unless one with its key is open already. */
    public void addTabInfo(TabInfo tabInfo) {
        tabs.putIfAbsent(tabInfo.getTabKey(), tabInfo);
    }

    public TabInfo searchTab(String tabKey) {
        return tabs.get(tabKey);
    }

    /** Closes the tab; when it was the selected one, none is selected. */
    public void releaseTabByKey(String tabKey) {
        tabs.remove(tabKey);
        if (tabKey != null && tabKey.equals(selectedTabKey)) {
            selectedTabKey = null;
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    public TabInfo getFirstTabInfo() {
        return tabs.isEmpty() ? null : tabs.values().iterator().next();
    }

    /** Selects the open tab of the key; a key of no open tab is ignored. */
    public void setSelectTabInfo(String tabKey) {
        if (tabs.containsKey(tabKey)) {
            selectedTabKey = tabKey;
        }
    }

    public TabInfo getSelectedTabInfo() {
        return selectedTabKey == null ? null : tabs.get(selectedTabKey);
    }

    public Iterator<TabInfo> iterator() {
        return tabs.values().iterator();
    }
}
