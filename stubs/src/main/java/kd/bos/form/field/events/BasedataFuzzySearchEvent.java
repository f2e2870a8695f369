// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BasedataFuzzySearchEvent extends EventObject {
    private String searchText;
    private final List<Map<String, Object>> queryData = new ArrayList<>();

    public BasedataFuzzySearchEvent(Object source) {
        super(source);
    }

    public BasedataFuzzySearchEvent(Object source, String searchText) {
        super(source);
        this.searchText = searchText;
    }

    /** The text typed in the field. */
    public String getSearchText() {
        return searchText;
    }

    /** The rows offered for the text (id, number, name); listeners change them in place. */
    public List<Map<String, Object>> getQueryData() {
        return queryData;
    }
}
