/*
 * Holds one group-level boolean, multiply, exposed through getMultiply and setMultiply.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class CustomSelectItemSetting implements Serializable {

    private boolean multiply;

    public boolean getMultiply() {
        return multiply;
    }

    public void setMultiply(boolean multiply) {
        this.multiply = multiply;
    }
}
