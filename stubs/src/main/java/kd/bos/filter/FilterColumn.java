// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.filter;

/** A column of a filter panel: the field it filters and its default value. */
public class FilterColumn {
    private String fieldName;
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
