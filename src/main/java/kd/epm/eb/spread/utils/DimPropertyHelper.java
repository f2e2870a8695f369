package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Dimension properties shown beside the members: on a header each dimension takes one position
 * for its member, followed by one position for each of its properties.
 */
public class DimPropertyHelper {

    private static final String IS_PROPERTY = "isproperty";

    /**
     * How many property positions the given dimensions add.
     */
    public static int getPropertyCount(Map<String, List<PropertyObj>> dimPropertys, List<String> dimNumbers) {
        int count = 0;
        if (dimPropertys == null || dimNumbers == null) {
            return count;
        }
        for (String dimNumber : dimNumbers) {
            List<PropertyObj> properties = dimPropertys.get(dimNumber);
            count += properties == null ? 0 : properties.size();
        }
        return count;
    }

    /**
     * The header position of each dimension's member, properties counted in: with dimensions
     * A (2 properties) and B, A is at 0 and B at 3.
     */
    public static Map<String, Integer> getDimPosMap(List<String> dimNumbers, Map<String, List<PropertyObj>> dimPropertys) {
        Map<String, Integer> positions = new LinkedHashMap<>();
        int pos = 0;
        for (String dimNumber : dimNumbers) {
            positions.put(dimNumber, pos);
            List<PropertyObj> properties = dimPropertys == null ? null : dimPropertys.get(dimNumber);
            pos += 1 + (properties == null ? 0 : properties.size());
        }
        return positions;
    }

    /**
     * The dimension whose member sits at the position, or null for a property position.
     */
    public static String getDimNumByPos(Map<String, Integer> dimPosMap, int pos) {
        for (Map.Entry<String, Integer> entry : dimPosMap.entrySet()) {
            if (entry.getValue() == pos) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The dimension a cell of the area's header belongs to (its member or one of its
     * properties): in a row partition the column gives the position, else the row.
     */
    public static String getDimNumByPos(MultiAreaManager multiAreaManager, int row, int col, boolean isRowPartition) {
        List<String> dims = isRowPartition ? multiAreaManager.getRowpartitionDims() : multiAreaManager.getColpartitionDims();
        int pos = isRowPartition ? col : row;
        String dimNumber = null;
        for (Map.Entry<String, Integer> entry : getDimPosMap(dims, multiAreaManager.getDimPropertys()).entrySet()) {
            if (entry.getValue() <= pos) {
                dimNumber = entry.getKey();
            }
        }
        return dimNumber;
    }

    public static boolean checkPropertyCell(ECell cell) {
        return cell != null && Boolean.TRUE.equals(cell.getUserObject(IS_PROPERTY));
    }

    /**
     * Marks the cell as showing a property of a dimension member.
     */
    public static void setPropertyCellUserObject(ECell cell, String dimNumber, String memberNumber, String typeNumber, String typeName, String propertyNumber) {
        cell.setUserObject(IS_PROPERTY, Boolean.TRUE);
        cell.setUserObject("dimnumber", dimNumber);
        cell.setUserObject("number", memberNumber);
        cell.setUserObject("typenum", typeNumber);
        cell.setUserObject("typename", typeName);
        cell.setUserObject("properytnum", propertyNumber);
    }

    /**
     * Writes the property values of the member at row, col into the dimension's property cells
     * (right of it, or below it when alongRows), starting offset positions away; without values
     * the cells are cleared. Returns the cells written.
     */
    public static List<ECell> setCellProperty(int row, int col, String dimNumber, Object member, Map<String, List<PropertyObj>> dimPropertys,
                                              List<Object> values, boolean alongRows, ISheet sheet, int offset) {
        List<ECell> cells = new ArrayList<>();
        List<PropertyObj> properties = dimPropertys == null || dimNumber == null ? null : dimPropertys.get(dimNumber);
        if (properties == null) {
            return cells;
        }
        for (int i = 0; i < properties.size(); i++) {
            int r = alongRows ? row + offset + i : row;
            int c = alongRows ? col : col + offset + i;
            ECell cell = sheet.getECell(r, c);
            cell.setValue(member == null || values == null || i >= values.size() ? null : values.get(i));
            cells.add(cell);
        }
        return cells;
    }
}
