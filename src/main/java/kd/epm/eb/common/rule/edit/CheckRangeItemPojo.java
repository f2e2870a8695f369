/*
 * A mutable bean that pairs one formula with one formula member, both held by reference and null
 * until set.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class CheckRangeItemPojo implements Serializable {

    /**
     * Nothing links the two fields; either may be set alone.
     */
    private FormulaPojo formulaPojo;
    private FormulaMembPojo formulaMembPojo;

    public FormulaPojo getFormulaPojo() {
        return formulaPojo;
    }

    public void setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
    }

    public FormulaMembPojo getFormulaMembPojo() {
        return formulaMembPojo;
    }

    public void setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
        this.formulaMembPojo = formulaMembPojo;
    }
}
