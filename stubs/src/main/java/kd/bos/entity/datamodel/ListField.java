// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.datamodel;

import kd.bos.entity.filter.SortType;

/** A field a list reads, with its sort order. */
public class ListField {
    private final String fieldName;
    private SortType sortType;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public SortType getSortType() {
        return sortType;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }
}
