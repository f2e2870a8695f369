// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A column of the common filter: pick lists with the filter values chosen so far. */
public class CommonFilterColumn extends FilterColumn {
    private final FilterContainerContext context;
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, FilterContainerContext context) {
        super(fieldName);
        this.context = context;
    }

    public FilterContainerContext getContext() {
        return context;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
