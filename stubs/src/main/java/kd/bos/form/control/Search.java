// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    public String getSearchKey() {
        return searchKey;
    }

    /** The user typed text and pressed enter. */
    public void search(String text) {
        this.searchKey = text;
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(new SearchEnterEvent(this, text));
        }
    }
}
