package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

/** One choice of a select group: the value returned when it is chosen, and the text shown. */
public class CustomSelectItem implements Serializable {

    private final String value;
    private final String name;

    public CustomSelectItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
