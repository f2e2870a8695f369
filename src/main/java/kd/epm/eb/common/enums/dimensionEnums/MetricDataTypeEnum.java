package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The data type of a metric member.
 */
public enum MetricDataTypeEnum {

    CURRENCY("1"),
    NONMONETARY("2"),
    RATE("3"),
    TEXT("4"),
    DATE("5"),
    ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** True for the data types held as numbers (currency, non-monetary, rate). */
    public static boolean isNumber(String datatype) {
        return CURRENCY.index.equals(datatype) || NONMONETARY.index.equals(datatype) || RATE.index.equals(datatype);
    }
}
