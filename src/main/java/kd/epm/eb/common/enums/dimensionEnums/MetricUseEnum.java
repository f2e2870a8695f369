package kd.epm.eb.common.enums.dimensionEnums;

/**
 * How a metric is used: prepared (entered) or calculated.
 */
public enum MetricUseEnum {

    Prepare("1"),
    Calculate("2");

    private final String index;

    MetricUseEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
