// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

/** The filter panel of a list: its columns, its chosen values, and the search it starts. */
public class FilterContainer extends Container {
    private final FilterContainerContext context = new FilterContainerContext();
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private String billFormId;

    public FilterContainerContext getContext() {
        return context;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user presses search with the values chosen in the panel. */
    public void search(SearchClickEvent event) {
        for (SearchClickListener listener : new ArrayList<>(searchClickListeners)) {
            listener.search(event);
        }
    }

    /** The panel is built: its init listeners may change its columns. */
    public void init(List<FilterColumn> columns) {
        for (FilterContainerInitListener listener : new ArrayList<>(initListeners)) {
            listener.filterContainerInit(new FilterContainerInitEvent(this, columns));
        }
    }

    /** Hears the search of a filter panel. */
    public interface SearchClickListener {
        void search(SearchClickEvent event);
    }

    /** Hears that the user opens a lookup list in the filter panel. */
    public interface BeforeF7SelectListener {
        void beforeF7Select(BeforeFilterF7SelectEvent event);
    }
}
