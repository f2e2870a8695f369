package kd.epm.eb.common.utils;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * Metric helpers.
 */
public class MetricUtils {

    private MetricUtils() {
    }

    /** True for a metric data type held as a number. */
    public static boolean isNumeric(String datatype) {
        return MetricDataTypeEnum.isNumber(datatype);
    }
}
