// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRow listSelectedRow;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow, Object inputValue) {
        super(source);
        this.listSelectedRow = listSelectedRow;
        this.inputValue = inputValue;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
