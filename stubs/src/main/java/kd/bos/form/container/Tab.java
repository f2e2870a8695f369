// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private final List<String> pages = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The tab's pages, from the form metadata. */
    public void setPages(List<String> pageKeys) {
        pages.clear();
        pages.addAll(pageKeys);
    }

    /** The selected page: the first one until another is selected. */
    public String getCurrentTab() {
        return currentTab != null || pages.isEmpty() ? currentTab : pages.get(0);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        record("active tab " + tabKey);
    }

    /** The user selected a tab page. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
