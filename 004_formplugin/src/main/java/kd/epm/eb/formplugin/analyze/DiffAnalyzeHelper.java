package kd.epm.eb.formplugin.analyze;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * Helpers of the difference analysis commands.
 */
public class DiffAnalyzeHelper {

    private DiffAnalyzeHelper() {
    }

    /** The styled cell at the position, without adding one; null when the sheet holds none there. */
    public static StyleCell getStyleCellNotAdd(ISheet sheet, int row, int col) {
        ECell cell = sheet.getECellNotAdd(row, col);
        return cell instanceof StyleCell ? (StyleCell) cell : null;
    }
}
