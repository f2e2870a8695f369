// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

/** A control of a page, found by its key; it holds its listeners and records what it is told to show. */
public class Control {
    protected String key;
    protected IFormView view;
    private IDataModel model;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model != null || view == null ? model : view.getModel();
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** A listener hears each click once, however often it is added. */
    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void setVisible(String key, boolean visible) {
        record("visible " + visible);
    }

    /** Whether the page listens to the control's clicks. */
    protected boolean hasClickListeners() {
        return !clickListeners.isEmpty();
    }

    /**
     * A click on the control: beforeClick to each listener, then click unless one cancelled; a button that the
     * form metadata binds to an operation then runs it, as the runner's op step does.
     */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
        String operation = view instanceof FormView ? FormMetadataCache.getFormConfig(((FormView) view).getFormId()).getControlOperations().get(key) : null;
        if (operation != null) {
            ((FormView) view).invokeOperation(operation);
        }
    }

    /** A click on an item of this toolbar or menu: beforeItemClick, then itemClick unless cancelled. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }

    /** Notes what the control was told to show, for the runner's output. */
    protected void record(String text) {
        FormView.record(view, key + ": " + text);
    }
}
