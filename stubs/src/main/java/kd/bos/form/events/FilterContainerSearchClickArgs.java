// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent) {
        super(source);
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }
}
