package kd.epm.eb.formplugin.template.templateview;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * Positions in the areas of a fixed template. A position inside an area is "x:y", counted from
 * the area's first cell; a sheet position is "B3"-like text.
 */
public class FixTemplateProcessHelper {

    private FixTemplateProcessHelper() {
    }

    /** The sheet point of a position "x:y" inside the area range ("B2:D7"). */
    public static Point getAbsolutePosPoint(String areaRange, String relativePos) {
        Point start = ExcelUtils.rangePoints(areaRange)[0];
        String[] xy = relativePos.split(":");
        return new Point(start.x + Integer.parseInt(xy[0].trim()), start.y + Integer.parseInt(xy[1].trim()));
    }

    /** The position "x:y" of a sheet cell ("C5") inside the area range; null for a cell outside it or no cell. */
    public static String getXYRelatedToAreaRange(String areaRange, String pos) {
        if (!validateArea(pos)) {
            return null;
        }
        Point[] area = ExcelUtils.rangePoints(areaRange);
        Point point = ExcelUtils.pos2Point(pos);
        if (point.x < area[0].x || point.x > area[1].x || point.y < area[0].y || point.y > area[1].y) {
            return null;
        }
        return (point.x - area[0].x) + ":" + (point.y - area[0].y);
    }

    /**
     * Where float rows may lie: on rows, the columns of the row dimensions and their properties,
     * from the first data row to the end of the area; on columns (float on 1), the rows of the
     * column dimensions and their properties, from the first data column to the end.
     */
    public static String getValidFloatRange(IMultiAreaSetting areaSetting, Map<String, List<PropertyObj>> propertysMap) {
        Point[] area = ExcelUtils.rangePoints(areaSetting.getAreaRange());
        String[] start = areaSetting.getStartPosition().split(":");
        int dataX = area[0].x + Integer.parseInt(start[0].trim());
        int dataY = area[0].y + Integer.parseInt(start[1].trim());
        if (areaSetting.getFloatOnWhere() != 1) {
            int rowdims = areaSetting.getRowdims().size() + DimPropertyHelper.getPropertyCount(propertysMap, areaSetting.getRowdims());
            return ExcelUtils.xy2Pos(dataX, dataY) + ":" + ExcelUtils.xy2Pos(dataX + rowdims - 1, area[1].y);
        }
        int coldims = areaSetting.getColdims().size() + DimPropertyHelper.getPropertyCount(propertysMap, areaSetting.getColdims());
        return ExcelUtils.xy2Pos(dataX, dataY) + ":" + ExcelUtils.xy2Pos(area[1].x, dataY + coldims - 1);
    }

    /** True for a cell ("B3") or a range ("B3:D7") whose end is not before its start. */
    public static boolean validateArea(String range) {
        if (range == null || !range.trim().toUpperCase().matches("[A-Z]+[1-9][0-9]*(:[A-Z]+[1-9][0-9]*)?")) {
            return false;
        }
        Point[] points = ExcelUtils.rangePoints(range);
        return points[0].x <= points[1].x && points[0].y <= points[1].y;
    }

    /** How the areas lie to each other: "row" when two share rows (side by side), "col" when two share columns, else "none". */
    public static String checkRowColOverlapOnAreas(List<IMultiAreaSetting> areaSettings) {
        String overlap = "none";
        for (int i = 0; i < areaSettings.size(); i++) {
            Point[] a = ExcelUtils.rangePoints(areaSettings.get(i).getAreaRange());
            for (int j = i + 1; j < areaSettings.size(); j++) {
                Point[] b = ExcelUtils.rangePoints(areaSettings.get(j).getAreaRange());
                if (a[0].y <= b[1].y && b[0].y <= a[1].y) {
                    return "row";
                }
                if (a[0].x <= b[1].x && b[0].x <= a[1].x) {
                    overlap = "col";
                }
            }
        }
        return overlap;
    }
}
