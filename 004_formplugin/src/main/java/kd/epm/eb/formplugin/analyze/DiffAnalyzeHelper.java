package kd.epm.eb.formplugin.analyze;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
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

    /** A scheme to save needs at least one analysis column, each with a name. */
    public static void validateSchemeEntity(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        if (scheme.getDynamicObjectCollection("entryentity").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请添加分析列。", "DiffAnalyzeHelper_0", "epm-eb-formplugin"));
        }
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            if (entry.getString("colname") == null || entry.getString("colname").trim().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("分析列名称不能为空。", "DiffAnalyzeHelper_1", "epm-eb-formplugin"));
            }
        }
    }
}
