package kd.epm.eb.common.utils.adjustdecompose;

import com.alibaba.fastjson.JSON;

/**
 * Helpers of budget adjustment and decomposition.
 */
public class AdjustUtil {

    private AdjustUtil() {
    }

    /** The JSON text of an object (dimension maps of a decomposition log). */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
