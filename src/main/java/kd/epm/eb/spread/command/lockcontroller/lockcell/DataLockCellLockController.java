/*
 * Marks spreadsheet data cells as locked when the data-lock cache reports their dimension
 * combination as locked. control builds a key array whose slots come from the control-dimension
 * index map, fills it from the page view dimensions, and then picks a strategy by how many slots
 * are still empty: one cache check for the whole sheet, one check per column or row, or one check
 * per cell across both axes. Each candidate key is a copy of the page-level array with the slots
 * of the partition dimensions filled in. Locked cells get black text on yellow, while a
 * whole-sheet lock uses the dark color.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class DataLockCellLockController implements ISpreadLockControl {

    private final static Log log = LogFactory.getLog(DataLockCellLockController.class);

    @Override
    public void control(SpreadLockContext spreadLockContext) {
        Long bizModel = spreadLockContext.getTemplateModel().getTemplateBaseInfo().getBizModel();
        Long modelId = spreadLockContext.getTemplateModel().getModelId();
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModel);
        Map<String, Integer> controlDimNumbers = BgmdDataLockUtils.getControlDimNumberMap();
        IEbSpreadManager ebSpreadManager = spreadLockContext.getEbSpreadManager();
        // One slot per control dimension, where the map value is the slot index, so every map
        // value must be below the map's size or the store throws. Slots for dimensions that are
        // not on the page stay null.
        String[] members = new String[controlDimNumbers.size()];
        for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = entry.getKey();
            // A page dimension with no member leaves its slot null, and a null slot later counts
            // as uncovered.
            String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
            if (controlDimNumbers.containsKey(dimNumber)) {
                members[controlDimNumbers.get(dimNumber)] = memNumber;
            }
        }
        // If the page alone fills every slot, the whole sheet shares one key and a single cache
        // lookup decides the lock. With zero control dimensions the array is empty, checkFull
        // returns true, and this branch is taken as well.
        if (checkFull(members)) {
            if (dataLockCache.isDataLock(members)) {
                spreadLockContext.lockAllData(null, PageViewDimNoLeafController.DARKCOLOR);
                log.info("locked by DataLockCellLockController");
            }
        } else {
            List<String> colpartitionDims = spreadLockContext.getEbSpreadManager().getColpartitionDims();
            List<String> rowpartitionDims = spreadLockContext.getEbSpreadManager().getRowpartitionDims();
            List<List<CellDimMember>> colPartitionDimMems = ebSpreadManager.getColpartitionDimMems();
            List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
            // Branches are tried in a fixed order: columns alone complete the key, then rows
            // alone, then columns leave only slot 4 empty, then rows leave only slot 4 empty, and
            // finally both axes with no pre-check. Example: the page fills slots 0 and 1, the
            // columns carry 2 and 3, and the rows carry 4. tryOnce on columns fails because slot 4
            // is empty, and tryOnce on rows fails because slots 2 and 3 are empty. tryAgain on
            // columns succeeds, so the per-cell pass runs column-first with the pre-check.
            if (tryOnce(colpartitionDims, members, controlDimNumbers)) {
                genCellDataLockByOneAxis(spreadLockContext, dataLockCache, colpartitionDims, colPartitionDimMems, members, controlDimNumbers, false);
            } else if (tryOnce(rowpartitionDims, members, controlDimNumbers)) {
                genCellDataLockByOneAxis(spreadLockContext, dataLockCache, rowpartitionDims, rowPartitionDimMems, members, controlDimNumbers, true);
            } else if (tryAgain(colpartitionDims, members, controlDimNumbers)) {
                genCellDataLockByTwoAxis(spreadLockContext, dataLockCache, members, controlDimNumbers, true, false);
            } else if (tryAgain(rowpartitionDims, members, controlDimNumbers)) {
                genCellDataLockByTwoAxis(spreadLockContext, dataLockCache, members, controlDimNumbers, true, true);
            } else {
                // Reached when neither axis plus the page covers the key, even apart from slot 4.
                // Every row is paired with every column without the pre-check, so the cache is
                // queried once per cell.
                genCellDataLockByTwoAxis(spreadLockContext, dataLockCache, members, controlDimNumbers, false, true);
            }
        }
    }

    /**
     * For each entry of the axis that completes the key, writes that entry's members into a copy
     * of the page key and, if the cache reports it locked, locks the whole row or column. The
     * entry index is used directly as the sheet row or column index, so the member list must line
     * up with sheet positions. Null entries are passed over.
     */
    private void genCellDataLockByOneAxis(SpreadLockContext spreadLockContext, IBgmdDataLockCache dataLockCache, List<String> rowColpartitionDims, List<List<CellDimMember>> rowColPartitionDimMems, String[] members, Map<String, Integer> controlDimNumbers, boolean isrow) {
        List<Pair<Integer, Integer>> pairs = genPairs(controlDimNumbers, rowColpartitionDims);
        ISheet sheet = spreadLockContext.getEbSpreadManager().getEbook().getSheet(0);
        List<CellDimMember> cellDimMembers;
        for (int rowcol = 0; rowcol < rowColPartitionDimMems.size(); rowcol++) {
            cellDimMembers = rowColPartitionDimMems.get(rowcol);
            if (cellDimMembers != null) {
                // A fresh copy per entry keeps one column's members from leaking into the next
                // column's key.
                String[] currentMembers = copyMembers(members);
                for (Pair<Integer, Integer> pair : pairs) {
                    currentMembers[pair.p2] = cellDimMembers.get(pair.p1).getDimMemberNumber();
                }
                if (dataLockCache.isDataLock(currentMembers)) {
                    doLockSheetByOneAxis(isrow, sheet, rowcol);
                }
            }
        }
    }

    /**
     * Checks one cell at a time: the first axis (rows when byRow, otherwise columns) fills its
     * slots, then each entry of the other axis fills the rest before the cache is asked. With
     * oneAxisForPre set, getEntityPeriodDataLock is called on the partly filled key first, and a
     * null result skips that whole row or column without any per-cell lookups.
     */
    private void genCellDataLockByTwoAxis(SpreadLockContext spreadLockContext, IBgmdDataLockCache dataLockCache, String[] members, Map<String, Integer> controlDimNumbers, boolean oneAxisForPre, boolean byRow) {
        IEbSpreadManager ebSpreadManager = spreadLockContext.getEbSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> colpartitionDims = spreadLockContext.getEbSpreadManager().getColpartitionDims();
        List<String> rowpartitionDims = spreadLockContext.getEbSpreadManager().getRowpartitionDims();
        List<List<CellDimMember>> colPartitionDimMems = ebSpreadManager.getColpartitionDimMems();
        List<List<CellDimMember>> rowPartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
        List<Pair<Integer, Integer>> rowPairs = genPairs(controlDimNumbers, rowpartitionDims);
        List<Pair<Integer, Integer>> colPairs = genPairs(controlDimNumbers, colpartitionDims);

        // byRow only swaps which axis drives the outer loop; the coordinates are swapped back when
        // the cell is fetched.
        List<List<CellDimMember>> firstPartitionDimMems = byRow ? rowPartitionDimMems : colPartitionDimMems;
        List<Pair<Integer, Integer>> firstPairs = byRow ? rowPairs : colPairs;
        List<List<CellDimMember>> secondPartitionDimMems = byRow ? colPartitionDimMems : rowPartitionDimMems;
        List<Pair<Integer, Integer>> secondPairs = byRow ? colPairs : rowPairs;
        List<CellDimMember> cellDimMembers;
        List<CellDimMember> cellDimMembers2;
        for (int rowcol = 0; rowcol < firstPartitionDimMems.size(); rowcol++) {
            cellDimMembers = firstPartitionDimMems.get(rowcol);
            if (cellDimMembers != null) {
                String[] currentMembers = copyMembers(members);
                for (Pair<Integer, Integer> firstPair : firstPairs) {
                    currentMembers[firstPair.p2] = cellDimMembers.get(firstPair.p1).getDimMemberNumber();
                }
                if (oneAxisForPre) {
                    Map<String, Integer> entityPeriodDataLock = dataLockCache.getEntityPeriodDataLock(currentMembers);
                    if (entityPeriodDataLock == null) {
                        continue;
                    }
                }

                secondLoop:
                for (int rowcol2 = 0; rowcol2 < secondPartitionDimMems.size(); rowcol2++) {
                    cellDimMembers2 = secondPartitionDimMems.get(rowcol2);
                    if (cellDimMembers2 != null) {
                        // Copied again so each inner entry starts from the outer entry's key and
                        // not from the previous cell's.
                        String[] currentMembers2 = copyMembers(currentMembers);
                        for (Pair<Integer, Integer> secondPair : secondPairs) {
                            CellDimMember cellDimMember = cellDimMembers2.get(secondPair.p1);
                            // A missing member on the second axis skips just this cell. The
                            // labelled continue moves on to the next inner entry rather than to
                            // the next pair.
                            if (cellDimMember == null) {
                                continue secondLoop;
                            }
                            currentMembers2[secondPair.p2] = cellDimMember.getDimMemberNumber();
                        }
                        if (dataLockCache.isDataLock(currentMembers2)) {
                            StyleCell styleCell;
                            // getECell takes the row first, so the outer index is the row only
                            // when byRow is set.
                            if (byRow) {
                                styleCell = (StyleCell) sheet.getECell(rowcol, rowcol2);
                            } else {
                                styleCell = (StyleCell) sheet.getECell(rowcol2, rowcol);
                            }
                            fillStyleCell(styleCell);
                        }
                    }
                }
            }
        }
    }


    /**
     * Pairs each partition dimension that is also a control dimension with its key slot, in the
     * order of the partition list, and leaves out dimensions that are not controlled. Example:
     * partition dims [A, B] with control map {B→3} give one pair (1, 3), so member 1 of each entry
     * fills slot 3.
     */
    private List<Pair<Integer, Integer>> genPairs(Map<String, Integer> controlDimNumbers, List<String> colpartitionDims) {
        List<Pair<Integer, Integer>> colPairs = new ArrayList<>(10);
        for (int i = 0; i < colpartitionDims.size(); i++) {
            String dimNumber = colpartitionDims.get(i);
            if (controlDimNumbers.containsKey(dimNumber)) {
                //p1,p2分别表示Sheet中所在坐标，控制中所在位置下标
                colPairs.add(new Pair<>(i, controlDimNumbers.get(dimNumber)));
            }
        }
        return colPairs;
    }

    /**
     * Locks one whole row or column of the value area, from the value-area start up to but not
     * including the real maximum count. Cells before the value-area start are left as they are.
     */
    private void doLockSheetByOneAxis(boolean isrow, ISheet sheet, int rowcol) {
        if (isrow) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
                fillStyleCell(styleCell);
            }
        } else {
            for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
                fillStyleCell(styleCell);
            }
        }
    }

    /**
     * Cell-level locks use black on yellow, unlike the dark color used when the whole sheet is
     * locked.
     */
    private void fillStyleCell(StyleCell styleCell) {
        styleCell.setLocked(true);
        styleCell.setForeColor(PageViewDimNoLeafController.BLACK_COLOR);
        styleCell.setBackColor(PageViewDimNoLeafController.YELLOW_COLOR);
    }

    /**
     * True when the page members plus this axis fill every slot, meaning this axis alone can carry
     * the rest of the key.
     */
    private boolean tryOnce(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
        String[] currentMembers = fillCurrentMembers(colpartitionDims, members, controlDimNumbers);
        return checkFull(currentMembers);
    }

    private boolean tryAgain(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
        String[] currentMembers = fillCurrentMembers(colpartitionDims, members, controlDimNumbers);
        return checkPre(currentMembers);
    }

    /**
     * Marks each slot this axis would fill with a non-null placeholder in a copy, so the original
     * page key stays unchanged for later tries and for the real lookups.
     */
    private String[] fillCurrentMembers(List<String> colpartitionDims, String[] members, Map<String, Integer> controlDimNumbers) {
        String[] currentMembers = copyMembers(members);
        for (int i = 0; i < colpartitionDims.size(); i++) {
            String dimNumber = colpartitionDims.get(i);
            if (controlDimNumbers.containsKey(dimNumber)) {
                Integer index = controlDimNumbers.get(dimNumber);
                currentMembers[index] = "xxx";
            }
        }
        return currentMembers;
    }

    private String[] copyMembers(String[] members) {
        String[] currentMembers = new String[members.length];
        System.arraycopy(members, 0, currentMembers, 0, members.length);
        return currentMembers;
    }

    /**
     * Same test as checkFull except for slot 4, which lets the pre-check path run when only that
     * slot is left for the other axis.
     */
    private boolean checkPre(String[] members) {
        for (int i = 0; i < members.length; i++) {
            //下标4的位置允许为空
            if (i != 4) {
                String member = members[i];
                if (member == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkFull(String[] members) {
        for (String member : members) {
            if (member == null) {
                return false;
            }
        }
        return true;
    }

}
