package kd.epm.eb.common.utils;

/**
 * Sheet positions: "B3" is column 1, row 2 (both from 0); a range is "A1:C4".
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /** The column letters of a column index (0 is "A", 26 is "AA"). */
    public static String colName(int col) {
        StringBuilder name = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString();
    }

    public static String xy2Pos(int col, int row) {
        return colName(col) + (row + 1);
    }

    /** The position of "B3"-like text. */
    public static Point pos2Point(String pos) {
        int i = 0;
        int col = 0;
        String text = pos.trim().toUpperCase();
        while (i < text.length() && Character.isLetter(text.charAt(i))) {
            col = col * 26 + (text.charAt(i) - 'A' + 1);
            i++;
        }
        return new Point(col - 1, Integer.parseInt(text.substring(i)) - 1);
    }

    /** The corners of a range ("A1:C4", or one cell): start and end points. */
    public static Point[] rangePoints(String range) {
        String[] parts = range.split(":");
        Point start = pos2Point(parts[0]);
        Point end = parts.length > 1 ? pos2Point(parts[1]) : start;
        return new Point[] {start, end};
    }

    /** True when the two ranges share a cell. */
    public static boolean isOverlap(String range1, String range2) {
        Point[] a = rangePoints(range1);
        Point[] b = rangePoints(range2);
        return a[0].x <= b[1].x && b[0].x <= a[1].x && a[0].y <= b[1].y && b[0].y <= a[1].y;
    }
}
