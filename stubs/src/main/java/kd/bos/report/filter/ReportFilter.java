// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.control.Control;
import kd.bos.report.events.SearchEvent;

/** The filter panel of a report page: its schemes, and the search it starts. */
public class ReportFilter extends Control {
    private final List<SearchListener> searchListeners = new ArrayList<>();
    private List<FilterScheme> schemeList = new ArrayList<>();

    public void addSearchListener(SearchListener listener) {
        searchListeners.add(listener);
    }

    public void setSchemeList(List<FilterScheme> schemeList) {
        this.schemeList = schemeList;
        record(schemeList.size() + " scheme(s)");
    }

    /** The user presses search. */
    public void search() {
        for (SearchListener listener : new ArrayList<>(searchListeners)) {
            listener.search(new SearchEvent(this));
        }
    }

    /** Hears the search of a report filter. */
    public interface SearchListener {
        void search(SearchEvent event);
    }
}
