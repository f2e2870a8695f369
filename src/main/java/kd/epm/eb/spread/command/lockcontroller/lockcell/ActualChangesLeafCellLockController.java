/*
 * Locks each value-area cell on the first sheet of a dynamic report whose change type member is a
 * leaf under ActualChanges, unless the cell's data type is "Actual" and its version "ACTUAL".
 * actualChangesLeaves reads those leaves from the model cache, and control returns early when none
 * of them is on the report. Otherwise it builds each cell's members from the page members,
 * overwritten by the row's and then the column's members, before testing them.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * On a dynamic sheet, locks the cells of an actual-changes leaf (of the change type member
 * "ActualChanges") unless their data type is "Actual" and their version "ACTUAL" (the
 * dynamic-sheet twin of FixActualChangesLeafCellLockController, cell by cell).
 */
public class ActualChangesLeafCellLockController implements ISpreadLockControl {

    /**
     * Dimension numbers used as keys in the member map built for each cell.
     */
    private static final String CHANGE_TYPE = SysDimensionEnum.ChangeType.getNumber();

    private static final String DATA_TYPE = SysDimensionEnum.DataType.getNumber();

    private static final String VERSION = SysDimensionEnum.Version.getNumber();

    @Override
    public void control(SpreadLockContext spreadLockContext) {
        IEbSpreadManager spreadManager = spreadLockContext.getEbSpreadManager();
        List<String> actualLeaves = actualChangesLeaves(spreadManager);
        Set<String> changeTypes = spreadManager.getAlldimensionWithMembers().get(CHANGE_TYPE);
        // Skips the whole scan when the model has no such leaves or no change type member on the
        // report is one of them, so a report without actual changes is left untouched.
        if (actualLeaves.isEmpty() || changeTypes == null || changeTypes.stream().noneMatch(actualLeaves::contains)) {
            return;
        }
        // Page members are the same for every cell, so they are read once and copied into each
        // cell's map.
        Map<String, String> pageMembers = new HashMap<>(8);
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            pageMembers.put(entry.getKey(), entry.getValue().getNumber());
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                // Row members are put after page members and column members after row members, so
                // for a dimension found in more than one place the column's member wins.
                Map<String, String> members = new HashMap<>(pageMembers);
                spreadManager.getRowpartitionDimMemsByRow(row).forEach((dim, member) -> members.put(dim, numberOf(member)));
                spreadManager.getColpartitionDimMemsByCol(col).forEach((dim, member) -> members.put(dim, numberOf(member)));
                // Both must match: a cell with data type "Actual" but version "BUDGET" is still
                // locked if its change type is an actual-changes leaf.
                boolean actual = "Actual".equals(members.get(DATA_TYPE)) && "ACTUAL".equals(members.get(VERSION));
                if (actualLeaves.contains(members.get(CHANGE_TYPE)) && !actual) {
                    StyleCell cell = (StyleCell) sheet.getECell(row, col);
                    cell.setLocked(true);
                    cell.setForeColor("#000000");
                    cell.setBackColor("#FFF8E1");
                }
            }
        }
    }

    private static String numberOf(CellDimMember member) {
        return member == null ? null : member.getDimMemberNumber();
    }

    private static List<String> actualChangesLeaves(IEbSpreadManager spreadManager) {
        IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
        Member member = modelCache.getMember(CHANGE_TYPE, "ActualChanges");
        // Gives an empty list when the model has no ActualChanges member or is not a business
        // model, which makes control a no-op.
        if (member == null || !CommonUtils.hasBusinessModel(spreadManager.getModelid())) {
            return java.util.Collections.emptyList();
        }
        return member.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
    }
}
