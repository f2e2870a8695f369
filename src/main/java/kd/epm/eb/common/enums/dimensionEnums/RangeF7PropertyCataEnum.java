/*
 * Tells a range entry apart as a member ("0") or a property ("1"), by string code.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum RangeF7PropertyCataEnum {

    Member("0"),
    Property("1");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
