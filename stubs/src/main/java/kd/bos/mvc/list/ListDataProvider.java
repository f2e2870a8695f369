// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.SortType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads a page of a list's rows from the store: the entity's rows that pass the filters. */
public class ListDataProvider {
    private String entityName;
    private final List<ListField> listFields = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder select = new StringBuilder("id");
        StringBuilder order = new StringBuilder(orderBy == null ? "" : orderBy);
        for (ListField field : listFields) {
            if (!"id".equalsIgnoreCase(field.getFieldName())) {
                select.append(',').append(field.getFieldName());
            }
            if (field.getSortType() != null) {
                order.append(order.length() == 0 ? "" : ",").append(field.getFieldName())
                        .append(field.getSortType() == SortType.DESC ? " desc" : " asc");
            }
        }
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, select.toString(),
                filters.toArray(new QFilter[0]), order.length() == 0 ? "id" : order.toString());
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
