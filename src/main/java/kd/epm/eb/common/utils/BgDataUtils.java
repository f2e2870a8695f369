package kd.epm.eb.common.utils;

import java.util.Map;

/**
 * Keys of budget values.
 */
public class BgDataUtils {

    private BgDataUtils() {
    }

    /**
     * The key of the members (in dimension order) of the dimensions the dataset holds: a 64-bit
     * FNV-1a hash of them joined with "|".
     */
    public static Long calcKey(String[] dimNumbers, String[] members, Map<String, ?> datasetDimensions) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < dimNumbers.length; i++) {
            if (datasetDimensions == null || datasetDimensions.containsKey(dimNumbers[i])) {
                if (key.length() > 0) {
                    key.append('|');
                }
                key.append(members[i]);
            }
        }
        long hash = 0xcbf29ce484222325L;
        for (char c : key.toString().toCharArray()) {
            hash = (hash ^ c) * 0x100000001b3L;
        }
        return hash;
    }
}
