/*
 * A mutable bean for one member used in a formula: the dimension number, the member's id and
 * number as strings, and a variable flag.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

public class FormulaMembPojo implements Serializable {

    private String dimNumber;
    /**
     * Held as a string, unlike the Long id in MemberPojo; null until set.
     */
    private String memberIdString;
    private String numberString;
    /**
     * Primitive, so it defaults to false, unlike the boxed flags in FormulaPojo.
     */
    private boolean variable;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getMemberIdString() {
        return memberIdString;
    }

    public void setMemberIdString(String memberIdString) {
        this.memberIdString = memberIdString;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public boolean isVariable() {
        return variable;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
