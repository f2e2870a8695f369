package kd.epm.eb.business.page.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.Style;

/**
 * A field that a plug-in adds to a page at run time: its key (sign), caption, layout, and the values
 * the plug-in keeps with it (user objects).
 */
public abstract class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String sign;
    private final Map<String, Object> userObjects = new HashMap<>(4);
    private String labelDirection;
    private boolean mustInput;
    private String width;
    private boolean quickAddNew = true;
    private transient Style style;

    protected Element(String name, String sign) {
        this.name = name;
        this.sign = sign;
    }

    public String getName() {
        return name;
    }

    public String getSign() {
        return sign;
    }

    public void addUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key) {
        return (T) userObjects.get(key);
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setWidth(LocaleString width) {
        this.width = width == null ? null : width.get(LocaleString.DEFAULT_LANG);
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /** The control that edits this field on the view. */
    public abstract Control getControl(IFormView view);

    /** Adds the field's property to the page's data type. */
    protected abstract void registerProperty(DynamicObjectType type);

    /** The field as the client draws it. */
    protected Map<String, Object> toMetadata() {
        Map<String, Object> metadata = new LinkedHashMap<>(8);
        metadata.put("key", sign);
        metadata.put("caption", name);
        metadata.put("labelDirection", labelDirection);
        metadata.put("mustInput", mustInput);
        metadata.put("width", width);
        metadata.put("quickAddNew", quickAddNew);
        if (style != null) {
            metadata.put("style", style.toString());
        }
        return metadata;
    }
}
