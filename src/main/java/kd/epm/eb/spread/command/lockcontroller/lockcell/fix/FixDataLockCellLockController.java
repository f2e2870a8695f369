/*
 * Applies budget data-lock combinations to a fixed-area report. An array of member numbers holds
 * one slot per control dimension and is filled first from the report's page dimensions. If every
 * slot is filled, one cache lookup decides whether the whole report is locked. Otherwise each area
 * gets its own copy, overlaid with the area's page members. A complete area is judged as a whole;
 * an incomplete one has its remaining slots filled from its row and column header combinations,
 * and whole rows, whole columns or single cells are locked. Lock styles pile up in the context's
 * areas-style list.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 固定区域数据锁定控制
 */
public class FixDataLockCellLockController implements ISpreadLockControl {
    private static final Log log = LogFactory.getLog(FixDataLockCellLockController.class);

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // 获取业务模型
        Long bizModel = styleControlContext.getEbSpreadManager().getBusModelid();
        // The model id and the business model id together select which lock cache is consulted.
        Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();
        // 预算锁定组合
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModel);
        // 预控维度映射
        Map<String, Integer> controlDimNumbers = BgmdDataLockUtils.getControlDimNumberMap();
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // 页面结果完整的组合
        String[] members = new String[controlDimNumbers.size()];
        // 填充页面的值
        for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = entry.getKey();
            // A null page member writes null into its slot, so checkFull treats that dimension as
            // still open.
            String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
            // Page dimensions that are not control dimensions are ignored.
            if (controlDimNumbers.containsKey(dimNumber)) {
                members[controlDimNumbers.get(dimNumber)] = memNumber;
            }
        }
        // 判断页面是否完整
        if(checkFull(members)) {
            // 页面筛选维完整, 判断是否锁定
            if (dataLockCache.isDataLock(members)) {// 需要锁定, 报表页面锁定
                // A full page combination is judged once for the whole report. If it is not
                // locked, nothing in this controller locks anything, and the per-area path is not
                // run.
                styleControlContext.lockAllData(null, "#E6E8EE");
                log.info("locked by FixDataLockCellLockController");
            }
        } else {
            // Each area starts from a fresh copy of the page-level array, so one area's members
            // never carry over into the next.
            for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
                // 拷贝成员, 补充区域的页面成员
                String[] members2 = copyMembers(members);
                // 获取片段的页面成员
                Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
                // Area page members overwrite the page-level slot for the same dimension, and a
                // null area member clears that slot.
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    String memNumber = entry.getValue() != null ? entry.getValue().getNumber() : null;
                    if (controlDimNumbers.containsKey(entry.getKey())) {
                        members2[controlDimNumbers.get(dimNumber)] = memNumber;
                    }
                }
                // 如果区域筛选维完整, 整个区域判断
                if (checkFull(members2)) {
                    if (dataLockCache.isDataLock(members2)) {
                        MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                        // Row and column counts run from the data start to the area's last index
                        // inclusive. For example, a data start row of 3 and Y_end of 10 give 8
                        // rows.
                        int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
                        int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
                        AreasStyle areasStyle = styleControlContext.getAreaStyle("#000000", "#FFF8E1");
                        areasStyle.setRange(new ArrayList<>());
                        areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
                        styleControlContext.getAreasStyles().add(areasStyle);
                    }
                    // A complete area never reaches the header analysis, whether or not it was
                    // locked.
                    continue;
                }
                // 获取行的所有组合
                List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
                // 获取行对应的维度
                List<String> rowdimnumbers = multiAreaManager.getRowpartitionDims();
                // 获取列的所有组合
                List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
                // 获取列对应的维度
                List<String> coldimnumbers = multiAreaManager.getColpartitionDims();
                // 获取行需要对应的维度
                List<Pair<Integer, Integer>> rowPairs = genPairs(controlDimNumbers, rowdimnumbers);
                // 获取列需要对应的维度
                List<Pair<Integer, Integer>> colPairs = genPairs(controlDimNumbers, coldimnumbers);
                // When no row header dimension is a control dimension, columns decide. If the
                // columns also have none, each non-empty column is checked with the area's array
                // unchanged.
                if (rowPairs.isEmpty()) { // 行无维度, 列维度组成单元格, 整行整列判断
                    genCellDataLockByOneAxis(styleControlContext, multiAreaManager, dataLockCache, coldimmems, colPairs, members2, false);
                    continue;
                }
                if (colPairs.isEmpty()) { // 列无维度, 行维度组成单元格, 整行整列判断
                    genCellDataLockByOneAxis(styleControlContext, multiAreaManager, dataLockCache, rowdimmems, rowPairs, members2, true);
                    continue;
                }
                // 按单元格判断是否锁定
                genCellDataLockByTwoAxis(styleControlContext, multiAreaManager, dataLockCache, rowPairs, colPairs, members2);
            }
        }
    }

    // 仅一个轴包含控制维度时, 按整行或整列判断锁定
    private void genCellDataLockByOneAxis(FixSpreadLockContext styleControlContext,
                                          MultiAreaManager multiAreaManager,
                                          IBgmdDataLockCache dataLockCache,
                                          List<List<CellDimMember>> rowcoldimmems,
                                          List<Pair<Integer, Integer>> rowcolPairs,
                                          String[] members,
                                          boolean isRow) {
        // The loop index is the header's position in the combination list, and it is passed to
        // lockRowCol as the row or column to lock.
        for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
            if (CollectionUtils.isEmpty(cellDimMembers)) {
                continue;
            }
            String[] currentMembers = copyMembers(members);
            // A combination with a null member at a control position is skipped without any cache
            // lookup.
            boolean isFack = false;
            for (Pair<Integer, Integer> pair : rowcolPairs) {
                // p1 is the position inside the header combination and p2 the slot in the members
                // array. For example, header dims [Account, Period] with control map {Period:1}
                // give pair (1,1), so the member at index 1 fills slot 1.
                CellDimMember cellDimMember = cellDimMembers.get(pair.p1);
                if (cellDimMember == null) {
                    isFack = true;
                    break;
                }
                currentMembers[pair.p2] = cellDimMember.getDimMemberNumber();
            }
            if (isFack) {
                continue;
            }
            if (dataLockCache.isDataLock(currentMembers)) {
                // 锁定整行或整列
                styleControlContext.lockRowCol("#000000", "#FFF8E1", rowcol, multiAreaManager, isRow);
            }
        }
    }

    // 两轴都有, 复杂些的样式实现
    private void genCellDataLockByTwoAxis(FixSpreadLockContext styleControlContext,
                                          MultiAreaManager multiAreaManager,
                                          IBgmdDataLockCache dataLockCache,
                                          List<Pair<Integer, Integer>> rowPairs,
                                          List<Pair<Integer, Integer>> colPairs,
                                          String[] members) {
        List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
        List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
        // One style object collects every locked cell of this area, so the cells share a single
        // entry in the areas-style list.
        AreasStyle areasStyle = styleControlContext.getAreaStyle("#000000", "#FFF8E1");
        areasStyle.setRange(new ArrayList<>());
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();
        for (int row = 0; row < rowdimmems.size(); row++) {
            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
            if (CollectionUtils.isEmpty(cellDimMembers)) {
                continue;
            }
            // Row members are written once per row, then copied again for each column, so one
            // column's values never leak into the next.
            String[] currentMembers = copyMembers(members);
            boolean isFack = false;
            for (Pair<Integer, Integer> firstPair : rowPairs) {
                CellDimMember cellDimMember = cellDimMembers.get(firstPair.p1);
                if (cellDimMember == null) {
                    isFack = true;
                    break;
                }
                currentMembers[firstPair.p2] = cellDimMember.getDimMemberNumber();
            }
            if (isFack) {
                continue;
            }
            for (int col = 0; col < coldimmems.size(); col++) {
                List<CellDimMember> cellDimMembers2 = coldimmems.get(col);
                if (CollectionUtils.isEmpty(cellDimMembers2)) {
                    continue;
                }
                String[] currentMembers2 = copyMembers(currentMembers);
                isFack = false;
                for (Pair<Integer, Integer> secondPair : colPairs) {
                    CellDimMember cellDimMember = cellDimMembers2.get(secondPair.p1);
                    if (cellDimMember == null) {
                        isFack = true;
                        break;
                    }
                    currentMembers2[secondPair.p2] = cellDimMember.getDimMemberNumber();
                }
                if (isFack) {
                    continue;
                }
                // 是否锁定
                if (dataLockCache.isDataLock(currentMembers2)) {
                    // The cell position is the value-area start plus the header indexes. For
                    // example, a start of (5,2) with row 1 and column 3 gives CellArea(6,5,1,1).
                    areasStyle.getRange().add(new CellArea(valueAreaPoint.getData_row_start() + row, valueAreaPoint.getData_col_start() + col, 1, 1));
                }
            }
        }
        // The style is registered only when at least one cell is locked.
        if (!areasStyle.getRange().isEmpty()) { // 同一样式的,合并处理
            styleControlContext.getAreasStyles().add(areasStyle);
        }
    }

    /**
     * Returns (header position, slot) pairs in header order, and an empty list when no header
     * dimension is a control dimension.
     */
    private List<Pair<Integer, Integer>> genPairs(Map<String, Integer> controlDimNumbers, List<String> colpartitionDims) {
        List<Pair<Integer, Integer>> colPairs = new ArrayList<>(10);
        for (int i = 0; i < colpartitionDims.size(); i++) {
            String dimNumber = colpartitionDims.get(i);
            if(controlDimNumbers.containsKey(dimNumber)) {
                colPairs.add(new Pair<>(i, controlDimNumbers.get(dimNumber)));
            }
        }
        return colPairs;
    }

    private String[] copyMembers(String[] members) {
        String[] currentMembers = new String [members.length];
        // Copies the array references only; the member strings themselves are shared, which is
        // harmless because strings are immutable.
        System.arraycopy(members, 0 , currentMembers, 0, members.length);
        return currentMembers;
    }

    // 判断页面的筛选维度是否完整
    private boolean checkFull(String[] members) {
        // A zero-length array counts as full, so with an empty control map the page-level lookup
        // runs with an empty combination.
        for (String member : members) {
            if (member == null) {
                return false;
            }
        }
        return true;
    }
}
