// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** A field control: it shows the data model's value of the field with the same key. */
public class FieldEdit extends Control {
    private String fieldKey;
    private String entryKey;
    private boolean mustInput;

    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(getFieldKey());
    }

    public void setCaption(LocaleString caption) {
        record("caption " + caption);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        record("must input " + mustInput);
    }
}
