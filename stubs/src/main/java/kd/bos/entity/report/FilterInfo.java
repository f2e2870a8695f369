// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values of a report's filter, by property. */
public class FilterInfo {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }
}
