package kd.epm.eb.business.template;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;

/**
 * The shared formulas of a report, kept by cell position ("B3" -> formula).
 */
public class TemplateFormulaUtil {

    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    private TemplateFormulaUtil() {
    }

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }

    /**
     * After rows and columns were deleted (0-based indexes): formulas on a deleted row or column
     * go, the others move up and left by the deleted indexes before them.
     */
    public void updateFormulaMap(Map<String, String> formulaMap, List<Integer> deletedRows, List<Integer> deletedCols) {
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        Map<String, String> moved = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : formulaMap.entrySet()) {
            Point point = ExcelUtils.pos2Point(entry.getKey());
            if (deletedRows.contains(point.y) || deletedCols.contains(point.x)) {
                continue;
            }
            moved.put(ExcelUtils.xy2Pos(point.x - countBefore(deletedCols, point.x), point.y - countBefore(deletedRows, point.y)),
                    entry.getValue());
        }
        formulaMap.clear();
        formulaMap.putAll(moved);
    }

    private static int countBefore(List<Integer> indexes, int index) {
        return (int) indexes.stream().filter(deleted -> deleted < index).count();
    }
}
