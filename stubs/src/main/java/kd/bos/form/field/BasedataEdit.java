// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** A field that references base data; the user picks a row of the referenced entity (F7). */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String displayProp;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public QFilter getQFilter() {
        return qFilters.isEmpty() ? null : qFilters.get(0);
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters;
    }

    public QFilter getSearchFilter() {
        return null;
    }

    /** A click on the field opens its lookup list, as the user's F7 does, unless the page listens to its clicks. */
    @Override
    public void click() {
        if (hasClickListeners()) {
            super.click();
        } else {
            f7Click(getEntryKey() == null ? -1 : getModel().getEntryCurrentRowIndex(getEntryKey()));
        }
    }

    /**
     * The user opens the lookup list of the field: the before-F7 listeners may change its filters
     * or cancel it; else the list of the referenced entity opens, and what is picked there is set
     * into the field, then the after-F7 listeners hear of it.
     */
    public void f7Click(int row) {
        DynamicObjectType type = getEntryKey() == null ? getModel().getDataEntity().getDynamicObjectType()
                : getModel().getEntryEntity(getEntryKey()).getDynamicObjectType();
        String entity = type.getProperty(getFieldKey()) instanceof MulBasedataProp
                ? ((MulBasedataProp) type.getProperty(getFieldKey())).getBaseEntityId() : type.getReference(getFieldKey());
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, this instanceof MulBasedataEdit);
        parameter.setCloseCallBack(new CloseCallBack(new LookupReturn(row), getFieldKey()));
        Object value = getEntryKey() == null ? getModel().getValue(getFieldKey()) : getModel().getValue(getFieldKey(), row);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getProperty(), row, value, "click");
        event.setFormShowParameter(parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            record("lookup cancelled");
            return;
        }
        event.getFormShowParameter().getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        getView().showForm(event.getFormShowParameter());
    }

    /** Sets what the lookup list returned into the field. */
    private class LookupReturn implements IFormPlugin {
        private final int row;

        LookupReturn(int row) {
            this.row = row;
        }

        @Override
        public void setView(IFormView view) {
            // it acts on the field's page
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            if (!(e.getReturnData() instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
                return;
            }
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            Object value = BasedataEdit.this instanceof MulBasedataEdit ? Arrays.asList(rows.getPrimaryKeyValues()) : rows.get(0).getPrimaryKeyValue();
            if (getEntryKey() == null) {
                getModel().setValue(getFieldKey(), value);
            } else {
                getModel().setValue(getFieldKey(), value, row);
            }
            for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
                listener.afterF7Select(new AfterF7SelectEvent(BasedataEdit.this, rows.get(0), null));
            }
        }
    }
}
