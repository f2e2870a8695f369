// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * Carries a search click's filter parameter and fast filters, as given; the selected main org ids
 * start empty.
 */
public class SearchClickEvent extends EventObject {
    private final FilterParameter filterParameter;
    private final List<QFilter> fastQFilters;
    private List<Long> selectMainOrgIds = new ArrayList<>();

    public SearchClickEvent(Object source, FilterParameter filterParameter, List<QFilter> fastQFilters) {
        super(source);
        this.filterParameter = filterParameter;
        this.fastQFilters = fastQFilters;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
