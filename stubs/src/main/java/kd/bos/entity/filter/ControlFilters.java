// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The values chosen in a filter panel, by field. */
public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
