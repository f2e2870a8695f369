package kd.epm.eb.common.utils;

import java.util.Map;

/**
 * Keys of budget values.
 */
public class BgDataUtils {

    private BgDataUtils() {
    }

    /** The members (in dimension order) of the dimensions the dataset holds, joined with "|". */
    public static String calcKey(String[] dimNumbers, String[] members, Map<String, ?> datasetDimensions) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < dimNumbers.length; i++) {
            if (datasetDimensions == null || datasetDimensions.containsKey(dimNumbers[i])) {
                if (key.length() > 0) {
                    key.append('|');
                }
                key.append(members[i]);
            }
        }
        return key.toString();
    }
}
