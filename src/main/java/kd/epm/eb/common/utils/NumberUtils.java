package kd.epm.eb.common.utils;

/**
 * Number helpers: those of commons-lang3, plus column letters of an index.
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /** The column letters of an index from 0 ("A", ..., "Z", "AA"). */
    public static String int2Pos(int index) {
        return ExcelUtils.colName(index);
    }
}
