// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.form.control;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
    public void setFieldBackColor(String value) {
        put("fieldBackColor", value);
    }

    public void setFireUpdEvt(boolean value) {
        put("fireUpdEvt", value);
    }

    public void setQuickAddNew(boolean value) {
        put("quickAddNew", value);
    }

    private Field field;

    public void setField(Field field) {
        this.field = field;
        put("field", field.getProps());
    }

    /** The field control of the field's kind: base data, combo, or text. */
    @Override
    protected FieldEdit newControl() {
        if (field instanceof MulBasedataField) {
            return new MulBasedataEdit();
        } else if (field instanceof BasedataField) {
            return new BasedataEdit();
        } else if (field instanceof MulComboField) {
            return new MulComboEdit();
        } else if (field instanceof ComboField) {
            return new ComboEdit();
        }
        return new TextEdit();
    }
}
