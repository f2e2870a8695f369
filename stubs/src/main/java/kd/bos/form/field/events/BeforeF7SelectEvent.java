// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final Object originalValue;
    private final String sourceMethod;
    private boolean cancel;
    private List<QFilter> customQFilters = new ArrayList<>();
    private ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, Object originalValue, String sourceMethod) {
        super(source);
        this.property = property;
        this.row = row;
        this.originalValue = originalValue;
        this.sourceMethod = sourceMethod;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setFormShowParameter(ListShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
