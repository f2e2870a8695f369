/*
 * Holds one field constant; getField returns its column name.
 */
package kd.epm.eb.common.enums;

public enum FacTabFieldDefEnum {

    FIELD_MONEY("fmoney");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
