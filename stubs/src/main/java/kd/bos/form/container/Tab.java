// Stand-in for the host platform: a tab; activeTab selects a page and fires the tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<String> pages = new ArrayList<>();
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public List<String> getPages() { return pages; }
    public void addTabSelectListener(TabSelectListener listener) { tabSelectListeners.add(listener); }
    public String getCurrentTab() { return currentTab; }
    public void initCurrentTab(String page) { currentTab = page; }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        emit("tab: " + getKey() + " -> " + tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }
}
