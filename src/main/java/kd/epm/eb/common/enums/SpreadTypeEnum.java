/*
 * Marks a spread as a report ("1") or a template ("2"), the code getIndex returns.
 */
package kd.epm.eb.common.enums;

public enum SpreadTypeEnum {

    SPREADTYPE_REPORT("1"),
    SPREADTYPE_TEMPLATE("2");

    private final String index;

    SpreadTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
