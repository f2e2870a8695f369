/*
 * Locks the cells still held by an open adjustment decomposition, on dynamic and on fixed sheets.
 * pendingCells queries the decomposition tasks and logs each time a control method runs and yields
 * one dimension-to-member map per pending cell. control tests every value-area cell of the first
 * sheet against these maps through isPending, and controlfix tests every data cell of every area.
 * Both use the member builders of the roll controllers.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * Locks the cells that an adjustment decomposition still holds: the cells (members by dimension,
 * srcdimensionjson) of the decomposition rows (eb_decompose_log) that are not issued yet, of the
 * tasks that are neither done nor cancelled. Works on dynamic and on fixed sheets.
 */
public class AdjustDecomposeCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext spreadLockContext) {
        IEbSpreadManager spreadManager = spreadLockContext.getEbSpreadManager();
        // Both queries run before any cell is scanned, and an empty result ends the method with
        // nothing locked.
        List<Map<String, String>> pending = pendingCells();
        if (pending.isEmpty()) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                if (isPending(pending, RollCellLockController.cellMembers(spreadManager, row, col))) {
                    StyleCell cell = (StyleCell) sheet.getECell(row, col);
                    cell.setLocked(true);
                    cell.setForeColor("#000000");
                    cell.setBackColor("#FFF8E1");
                }
            }
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager spreadManager = fixSpreadLockContext.getEbSpreadManager();
        List<Map<String, String>> pending = pendingCells();
        if (pending.isEmpty()) {
            return;
        }
        for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
            for (int row = 0; row < area.getRowpartitionDimMems().size(); row++) {
                for (int col = 0; col < area.getColpartitionDimMems().size(); col++) {
                    if (isPending(pending, FixRollCellLockController.areaCellMembers(spreadManager, area, row, col))) {
                        // Row and col count from the area's data start, as areaCellMembers
                        // expects.
                        fixSpreadLockContext.lockRowCol("#000000", "#FFF8E1", row, col, area);
                    }
                }
            }
        }
    }

    /**
     * A pending map matches when it is not empty and each dimension it names has a non-null member
     * equal to the cell's. Dimensions the map does not name are ignored, so {Entity: E1, Account:
     * A1} matches every E1/A1 cell whatever its period.
     */
    private static boolean isPending(List<Map<String, String>> pending, Map<String, String> members) {
        return pending.stream().anyMatch(cell -> !cell.isEmpty() && cell.entrySet().stream()
                .allMatch(e -> e.getValue() != null && e.getValue().equals(members.get(e.getKey()))));
    }

    /** The members of the cells of the decomposition rows not issued yet, of the open tasks. */
    private static List<Map<String, String>> pendingCells() {
        // Holds the tasks whose status is done or cancelled; their logs are dropped below even
        // when not issued.
        Set<Long> closed = new HashSet<>();
        QFilter closedFilter = new QFilter("status", "in", new Object[] {TaskStatus.DONE.getValue(), TaskStatus.CANCEL.getValue()});
        for (DynamicObject task : QueryServiceHelper.query("eb_decompose_task", "id", new QFilter[] {closedFilter})) {
            closed.add(task.getLong("id"));
        }
        List<Map<String, String>> cells = new ArrayList<>();
        // Only logs with issueflag "0" are read. A log is kept when its task is not closed and its
        // srcdimensionjson is not blank, and that JSON is parsed as a flat object of dimension
        // number to member number.
        for (DynamicObject log : QueryServiceHelper.query("eb_decompose_log", "task,srcdimensionjson", new QFilter[] {new QFilter("issueflag", "=", "0")})) {
            String json = log.getString("srcdimensionjson");
            if (!closed.contains(log.getLong("task")) && json != null && !json.trim().isEmpty()) {
                cells.add(JSON.parseObject(json, new TypeReference<Map<String, String>>() {}));
            }
        }
        return cells;
    }
}
