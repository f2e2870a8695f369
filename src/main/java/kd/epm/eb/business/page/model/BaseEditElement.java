/*
 * Describes a single-row base-data field: getControl builds an edit control keyed by the element's
 * sign and bound to the view's model, and registerProperty adds a base-data property to the page's
 * data type under the same key. newEdit is the one step a subclass replaces, which lets it reuse
 * the control setup with a different control class.
 */
package kd.epm.eb.business.page.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/**
 * A base-data (F7) field that refers to rows of an entity, such as a dimension's member tree.
 */
public class BaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private final String entity;

    public BaseEditElement(String name, String sign, String entity) {
        super(name, sign);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /**
     * Overridden by MultiBaseEditElement to return a multi-row control; getControl then configures
     * whichever control this returns in the same way.
     */
    protected BasedataEdit newEdit() {
        return new BasedataEdit();
    }

    @Override
    public Control getControl(IFormView view) {
        BasedataEdit edit = newEdit();
        edit.setKey(getSign());
        edit.setFieldKey(getSign());
        edit.setMustInput(isMustInput());
        edit.setView(view);
        edit.setModel(view.getModel());
        return edit;
    }

    @Override
    protected void registerProperty(DynamicObjectType type) {
        // The property key equals the control's field key set in getControl, so the control and
        // the stored value line up.
        type.addProperty(new BasedataProp(getSign(), entity));
    }
}
