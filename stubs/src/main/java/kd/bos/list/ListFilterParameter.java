// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters and order of the rows a list shows. */
public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
    }

    public ListFilterParameter(List<QFilter> qFilters, Object orderBy) {
        this(qFilters, orderBy == null ? null : orderBy.toString());
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
