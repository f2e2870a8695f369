// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private List<QFilter> qFilters;
    private List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;
    private List<QFilter> dataPermQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }
}
