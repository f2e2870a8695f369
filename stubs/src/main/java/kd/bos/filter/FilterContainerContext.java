// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

/** The state of a filter panel: the values chosen in it. */
public class FilterContainerContext {
    private final ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
