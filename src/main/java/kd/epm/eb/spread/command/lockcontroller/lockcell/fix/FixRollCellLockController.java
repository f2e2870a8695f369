package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 固定区域单元格锁定类控制: the fixed-sheet twin of RollCellLockController, locking the cells of
 * the rolled periods of a rolling version area by area.
 */
public class FixRollCellLockController implements ISpreadLockControl {

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager spreadManager = fixSpreadLockContext.getEbSpreadManager();
        List<RollCellLockController.RolledPeriods> rolled = RollCellLockController.rolledPeriods(spreadManager);
        if (rolled.isEmpty()) {
            return;
        }
        for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
            for (int row = 0; row < area.getRowpartitionDimMems().size(); row++) {
                for (int col = 0; col < area.getColpartitionDimMems().size(); col++) {
                    Map<String, String> members = areaCellMembers(spreadManager, area, row, col);
                    if (rolled.stream().anyMatch(r -> r.covers(members))) {
                        fixSpreadLockContext.lockRowCol("#000000", "#FFF8E1", row, col, area);
                    }
                }
            }
        }
    }

    /**
     * The members of a cell of a fixed area, by dimension number: the page's, the area's page
     * members, and the members of its row and column headers (row and col count from the area's
     * data start; property members name no dimension and are passed over).
     */
    public static Map<String, String> areaCellMembers(IEbSpreadManager spreadManager, MultiAreaManager area, int row, int col) {
        Map<String, String> members = new HashMap<>(16);
        putPageMembers(members, spreadManager.getPageViewDims());
        putPageMembers(members, area.getAreaPageViewDims());
        putHeaderMembers(members, area.getRowpartitionDims(), area.getRowpartitionDimMems().get(row));
        putHeaderMembers(members, area.getColpartitionDims(), area.getColpartitionDimMems().get(col));
        return members;
    }

    private static void putPageMembers(Map<String, String> members, Map<String, PageViewDimMember> pageMembers) {
        if (pageMembers != null) {
            pageMembers.forEach((dim, member) -> members.put(dim, member == null ? null : member.getNumber()));
        }
    }

    private static void putHeaderMembers(Map<String, String> members, List<String> dims, List<CellDimMember> header) {
        if (header == null) {
            return;
        }
        int i = 0;
        for (CellDimMember member : header) {
            if (member == null || i >= dims.size()) {
                break;
            }
            if (!member.isProperty()) {
                members.put(dims.get(i++), member.getDimMemberNumber());
            }
        }
    }
}
