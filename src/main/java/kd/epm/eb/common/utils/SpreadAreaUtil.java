package kd.epm.eb.common.utils;

/**
 * Areas of a sheet.
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    /** True when the range ("A1:C4") lies wholly inside the area. */
    public static boolean isInArea(String range, String area) {
        Point[] r = ExcelUtils.rangePoints(range);
        Point[] a = ExcelUtils.rangePoints(area);
        return r[0].x >= a[0].x && r[1].x <= a[1].x && r[0].y >= a[0].y && r[1].y <= a[1].y;
    }
}
