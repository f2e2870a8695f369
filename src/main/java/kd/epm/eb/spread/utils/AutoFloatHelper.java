/*
 * Writes members into the float rows of a spread manager's multi areas, taking them from cube
 * float rows, from pasted text or from a picked list. Each path ends in writeMember, which finds
 * the dimension's column and inserts a row only when the target row already holds a member. That
 * insert moves every area wholly below down by one. writeMember then fills the data-sheet cell's
 * value and user objects and records a CellDimMember in the area's row partition list. When asked,
 * it mirrors the inserted row and the new value to the spread container at absolute positions: the
 * area's value start plus the relative row and column.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Fills the float rows of fixed areas with members: from the cube (members that have values),
 * from pasted member numbers, or from members picked for one cell. A member beyond the last float
 * row gets a new row, copied from the row above; the areas below move down by the rows added.
 */
public class AutoFloatHelper {

    private final IFormPlugin parentPlugin;

    private final IFormView view;

    private final IEbSpreadManager spreadManager;

    private final ISpreadContainer spreadContainer;

    private final boolean isImport;

    /**
     * Read by displayText for every written cell, so it must be set before any fill call.
     */
    private int memberDisplayType = MemberDisplayTypeEnum.NAME.getIndex();

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        this(null, view, spreadManager, spreadContainer, false);
    }

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, boolean isImport) {
        this(null, view, spreadManager, spreadContainer, isImport);
    }

    public AutoFloatHelper(IFormPlugin parentPlugin, IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        this(parentPlugin, view, spreadManager, spreadContainer, false);
    }

    private AutoFloatHelper(IFormPlugin parentPlugin, IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer, boolean isImport) {
        this.parentPlugin = parentPlugin;
        this.view = view;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.isImport = isImport;
    }

    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    /**
     * Writes the float member combinations found in the cube into the float rows of their areas,
     * at most maxRows rows per float range.
     */
    public void autoFloatByMember(List<FloatRows> floatRows, int maxRows, boolean isExport) {
        IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
        for (FloatRows rows : floatRows) {
            MultiAreaManager area = findArea(rows.getNumber());
            // Only an area found by a case-insensitive index match and whose float value is 0 is
            // filled; others are skipped whole.
            if (area == null || area.getFloatonWhere() != 0) {
                continue;
            }
            // Rows are counted from the first float row of the area; an area without float cells
            // is skipped.
            int startRow = firstFloatRow(area);
            if (startRow < 0) {
                continue;
            }
            int count = 0;
            for (FloatRows.FloatRow floatRow : rows.getFloatRows()) {
                // The cap counts combinations, not cells: with maxRows 2, the third combination
                // onward is dropped.
                if (count >= maxRows) {
                    break;
                }
                List<String> items = floatRow.getColItems();
                // Stops at the shorter of the dimension list and the item list, so missing items
                // leave their cells untouched.
                for (int d = 0; d < rows.getFloatDims().size() && d < items.size(); d++) {
                    String dimNumber = rows.getFloatDims().get(d);
                    Member member = modelCache.getMember(dimNumber, spreadManager.getDimemsionViews().get(dimNumber), items.get(d));
                    // A member not found in the model cache is skipped without notice.
                    if (member != null) {
                        // A row is inserted only for the first dimension of each combination after
                        // the first, and the other dimensions then write into that same row;
                        // combinations from start row 3 go to rows 3, 4, 5. The UI is updated only
                        // when not exporting.
                        writeMember(area, member, dimNumber, startRow + count, count > 0 && d == 0, !isExport);
                    }
                }
                count++;
            }
        }
    }

    /**
     * Pasted member numbers (or names) in float cells: each becomes the member of its row.
     */
    public void autofloatByCtrlVs(Map<MultiAreaManager, List<ECell>> floatPasteCells) {
        IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
        for (Map.Entry<MultiAreaManager, List<ECell>> entry : floatPasteCells.entrySet()) {
            MultiAreaManager area = entry.getKey();
            for (ECell cell : entry.getValue()) {
                String dimNumber = DimPropertyHelper.getDimNumByPos(area, cell.getRow(), cell.getCol(), area.getFloatonWhere() == 0);
                // A needPasteValue user object wins over the displayed value as the text to look
                // up.
                Object text = cell.getUserObject("needPasteValue") != null ? cell.getUserObject("needPasteValue") : cell.getValue();
                if (dimNumber == null || text == null) {
                    continue;
                }
                Member member = modelCache.getMember(dimNumber, spreadManager.getDimemsionViews().get(dimNumber), text.toString());
                if (member == null) {
                    // refused as the area refuses an unknown member of its template
                    MemberServiceHelper.memberNotExist(dimNumber, text.toString(), spreadManager.getDimemsionViews().get(dimNumber));
                }
                // With one member and insertFirst false no row is inserted, so the pasted cell's
                // own row is overwritten.
                setValueIntoSpreadManager(Collections.singletonList(member), area, cell.getRow(), cell.getCol(), false, true);
            }
        }
    }

    /**
     * Puts the members into the float cell at row, col of the area (relative to the area's value
     * start, as the area's data sheet and row members are kept) and, for each further member,
     * into a new row below it.
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager area, int row, int col, boolean insertFirst, boolean updateUi) {
        // When the position gives no dimension, each member's own dimension number is used
        // instead.
        String dimNumber = DimPropertyHelper.getDimNumByPos(area, row, col, area.getFloatonWhere() == 0);
        for (int i = 0; i < members.size(); i++) {
            Member member = members.get(i);
            // Example: three members at row 4 write rows 4, 5 and 6; rows 5 and 6 may insert a row
            // first, and row 4 only when insertFirst is set.
            writeMember(area, member, dimNumber == null && member.getDimension() != null ? member.getDimension().getNumber() : dimNumber,
                    row + i, insertFirst || i > 0, updateUi);
        }
    }

    private void writeMember(MultiAreaManager area, Member member, String dimNumber, int row, boolean insertRow, boolean updateUi) {
        // Position of the dimension among the row partition dims; an unknown dimension falls back
        // to column 0.
        int pos = DimPropertyHelper.getDimPosMap(area.getRowpartitionDims(), area.getDimPropertys()).getOrDefault(dimNumber, 0);
        // Insertion needs the target cell to exist and hold a number, so an empty float row is
        // reused instead of pushing rows down.
        if (insertRow && area.getData().getDataSheet().getECellNotAdd(row, pos) != null
                && area.getData().getDataSheet().getECellNotAdd(row, pos).getUserObject("number") != null) {
            // The new row copies the row above through cloneECell, keeping its style and float
            // flag until overwritten below.
            area.getData().insertRow(row, true);
            List<List<CellDimMember>> partitionMems = area.getRowpartitionDimMems();
            // Keeps the partition list parallel to the data sheet's rows by adding an empty line
            // at the same index when it is in range.
            if (row >= 0 && row <= partitionMems.size()) {
                partitionMems.add(row, new SPArrayList<>());
            }
            // Only areas wholly below shift, by one row; areas beside this one keep their rows.
            moveAreas(getListOfBottomAreas(area), 1, true);
            if (updateUi && spreadContainer != null) {
                // Inserts below the absolute row just above: value start 10 and relative row 3
                // insert below row 12, giving new row 13.
                spreadContainer.insertRowsBelow(area.getValueAreaStart().getRow_start() + row - 1, 1, true);
            }
        }
        // getECell creates the cell when the row or column does not exist yet.
        ECell cell = area.getData().getDataSheet().getECell(row, pos);
        cell.setFloatCell(true);
        cell.setUserObject("number", member.getNumber());
        cell.setUserObject("name", member.getName());
        cell.setUserObject("id", member.getId());
        cell.setValue(displayText(member));
        if (row >= 0) {
            // The partition line for this row must already be in the list, or get throws; a null
            // line is replaced by a new one.
            List<CellDimMember> line = area.getRowpartitionDimMems().get(row);
            if (line == null) {
                line = new SPArrayList<>();
                area.getRowpartitionDimMems().set(row, line);
            }
            CellDimMember cellDimMember = new CellDimMember(member.isLeaf(), member.getNumber());
            cellDimMember.setPartition(area.getAreaIndex());
            // The member goes at the same position index as its cell, tagged with the area's index
            // as its partition.
            line.set(pos, cellDimMember);
        }
        if (updateUi && spreadContainer != null) {
            // A fresh cell at absolute coordinates carries only the value to the container; the
            // data-sheet cell itself is not sent.
            ECell uiCell = new ECell(area.getValueAreaStart().getRow_start() + row, area.getValueAreaStart().getCol_start() + pos, cell.getValue());
            spreadContainer.updateCellValue2(Collections.singletonList(uiCell));
        }
    }

    private Object displayText(Member member) {
        if (memberDisplayType == MemberDisplayTypeEnum.NUMBER.getIndex()) {
            return member.getNumber();
        } else if (memberDisplayType == MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex()) {
            // Example: name Cash and number 1001 give "Cash:1001"; any other display type falls
            // back to the name.
            return member.getName() + ":" + member.getNumber();
        }
        return member.getName();
    }

    private MultiAreaManager findArea(String areaIndex) {
        for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
            if (area.getAreaIndex() != null && area.getAreaIndex().equalsIgnoreCase(areaIndex)) {
                return area;
            }
        }
        return null;
    }

    /**
     * The first float row, relative to the value start: a template's empty float cell stands at
     * its row in the area, below the area's header rows, a float cell with a member at its row.
     */
    private static int firstFloatRow(MultiAreaManager area) {
        // Example: an area range starting at row 2 with value start at row 5 gives 3 header rows;
        // an empty float cell at table row 4 then yields 1, while one holding a member at row 4
        // yields 4.
        int headerRows = area.getValueAreaStart().getRow_start() - area.getAreaRange().getY_start();
        int first = -1;
        List<List<ECell>> table = area.getData().getDataSheet().getTable();
        for (int row = 0; row < table.size(); row++) {
            for (ECell cell : table.get(row)) {
                if (cell != null && cell.isFloatCell()) {
                    int relative = cell.getUserObject("number") == null ? row - headerRows : row;
                    first = first < 0 ? relative : Math.min(first, relative);
                }
            }
        }
        // Returns -1 when no float cell exists; otherwise the smallest relative row wins.
        return first;
    }

    /**
     * "row" when two areas share rows (deleting a row of one would cut the other), else "col"
     * when two areas share columns, else "none".
     */
    public String checkRowColOverlap() {
        List<MultiAreaManager> areas = spreadManager.getMultiAreaManager();
        boolean colOverlap = false;
        for (int i = 0; i < areas.size(); i++) {
            for (int j = i + 1; j < areas.size(); j++) {
                RangeModel a = areas.get(i).getAreaRange();
                RangeModel b = areas.get(j).getAreaRange();
                // Inclusive interval test: rows 0-5 and 5-9 share row 5 and count as overlap. A
                // row overlap returns at once, so "row" wins over "col".
                if (a.getY_start() <= b.getY_end() && b.getY_start() <= a.getY_end()) {
                    return "row";
                }
                if (a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end()) {
                    colOverlap = true;
                }
            }
        }
        return colOverlap ? "col" : "none";
    }

    /**
     * The areas that lie wholly below the area.
     */
    public List<MultiAreaManager> getListOfBottomAreas(MultiAreaManager area) {
        List<MultiAreaManager> result = new LinkedList<>();
        for (MultiAreaManager other : spreadManager.getMultiAreaManager()) {
            // Strictly below: an area starting on this area's end row is left out, and the area
            // itself is excluded by identity.
            if (other != area && other.getAreaRange().getY_start() > area.getAreaRange().getY_end()) {
                result.add(other);
            }
        }
        return result;
    }

    /**
     * The areas that lie wholly right of the area.
     */
    public List<MultiAreaManager> getListOfRightAreas(MultiAreaManager area) {
        List<MultiAreaManager> result = new LinkedList<>();
        for (MultiAreaManager other : spreadManager.getMultiAreaManager()) {
            if (other != area && other.getAreaRange().getX_start() > area.getAreaRange().getX_end()) {
                result.add(other);
            }
        }
        return result;
    }

    private static void moveAreas(List<MultiAreaManager> areas, int count, boolean down) {
        // Iterates a copy of the list; start and end move together, so each area keeps its height
        // or width.
        for (MultiAreaManager area : new ArrayList<>(areas)) {
            RangeModel range = area.getAreaRange();
            if (down) {
                range.setY_start(range.getY_start() + count);
                range.setY_end(range.getY_end() + count);
            } else {
                range.setX_start(range.getX_start() + count);
                range.setX_end(range.getX_end() + count);
            }
        }
    }
}
