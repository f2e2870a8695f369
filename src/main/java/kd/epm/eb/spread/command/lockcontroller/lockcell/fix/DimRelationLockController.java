/*
 * Locks report cells whose dimension-member combination fails the dimension relation check, in two
 * modes that share one rule. The relation maps for the report process are loaded through the form
 * view. Page (POV) members are checked first, then row partition members, then column partition
 * members. A cell is locked when DimensionRelationUtils.isInvalidMemberMap returns false for its
 * combination or for an earlier stage. The dynamic mode walks every sheet of the book and sets the
 * lock and colors on StyleCell objects directly, while the fill-in mode walks each multi-area and
 * adds single-cell ranges with a lock style to the context.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * 维度关系锁格控制器
 *
 */
public class DimRelationLockController implements ISpreadLockControl{

    /**
     * Form view passed to ReportHelper to load the dimension relation maps and member relation
     * maps for the report process in both modes.
     */
    private IFormView view;

    public DimRelationLockController(IFormView view){
        this.view = view;
    }
    /**
     * 锁格(动态)
     * @param styleControlContext
     */
    @Override
    public void control(SpreadLockContext styleControlContext) {
        this.lockVoidRelationMemberCell(styleControlContext);
    }

    /**
     * 锁格(填报)
     * @param fixSpreadLockContext
     */
    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        this.lockVoidRelationMemberCellFix(fixSpreadLockContext);
    }
    /**
     *     维度关系报表锁空格
     */

    private void lockVoidRelationMemberCell(SpreadLockContext styleControlContext){
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();

        IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();

        Long processId = ebSpreadManager.getReportProcessId();
        //维度对应的关系
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view,processId);
        // With no dimension relations for the process the method returns before reading the book,
        // so every cell is left as it is.
        if(dimRelationMap.isEmpty()){
            return ;
        }

        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(view, processId);
        IEBook ebook = ebSpreadManager.getEbook();
        if(ebook == null) {
            return;
        }
        //首先判断 pov维度 行partition维度 能否得到一个无效组合 能则直接锁行
        boolean pageDimIsinvalid = true;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        Map<String, String> pageDimMemberMap =  new HashMap<>(16);
        // When the book has no page dimensions, pageDimIsinvalid stays true, so the row and column
        // checks still run.
        if(pageViewDimMemberMap != null){
            for(Map.Entry<String,PageViewDimMember> entry :pageViewDimMemberMap.entrySet()){
                // Page dimensions with no member or no member number are left out of the map
                // rather than checked.
                if(entry.getValue() != null) {
                    if(entry.getValue().getNumber() != null) {
                        pageDimMemberMap.put(entry.getKey(), entry.getValue().getNumber());
                    }
                }
            }
            // A false result makes every row take the else branch below, which locks each unlocked
            // cell that has column members without any further check.
            pageDimIsinvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache,pageDimMemberMap, dimRelationMap, relationMemberMap);
        }
        Iterator<ISheet> iterator = ebook.iterator();
        while (iterator.hasNext()) {
            List<Integer[]> lockIndex = new ArrayList<>(16);
            ISheet sheet = iterator.next();
            // Rows run from the dimension start, clamped to 0, up to but not including
            // getRealMaxRows, and columns work the same way; e.g. dimRowStart -1 with 10 real rows
            // scans rows 0 to 9.
            int rowStart = Math.max(sheet.getDimRowStart(), 0);
            int rowEnd = sheet.getRealMaxRows();
            int colStart =Math.max(sheet.getDimColStart(), 0);
            int colEnd = sheet.getRealMaxCols();
            List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
            //判断行partition维度是否包含在维度关系里
            boolean rowDimInRelation = false;
            // The flag becomes true if any row partition dimension is a key of the relation map;
            // the loop does not stop early, so the order of dimensions makes no difference.
            for (String dim : rowpartitionDims) {
                List<String> list = dimRelationMap.get(dim);
                if (list != null) {
                    rowDimInRelation = true;
                }
            }
            //列partition维度
            List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
            //判断列partition维度是否包含在维度关系里
            boolean colDimInRelation = false;
            for (String dim : colpartitionDims) {
                List<String> list = dimRelationMap.get(dim);
                if (list != null) {
                    colDimInRelation = true;
                }
            }
            for (int i = rowStart; i < rowEnd; i++) {
                Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                // Rows with no row partition members are never locked by this controller.
                if (rowDims == null || rowDims.size() == 0) {
                    continue;
                }
                //首先判断 动态页维度+行维度 是否为无效组合  是则直接锁行
                if (pageDimIsinvalid) {
                    // A fresh copy per row starts from the page members, so row members from the
                    // previous row are not carried over; column members put into it below stay
                    // there for the later columns of the same row.
                    Map<String, String> dimMemberMap = new HashMap<>(pageDimMemberMap);
                    // Collectors.toMap throws NullPointerException on a null value, so every row
                    // and column partition member here must carry a member number.
                    Map<String, String> rowDimMemberMap = rowDims.entrySet()
                            .stream().collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                    // When no row partition dimension takes part in a relation, the row check is
                    // skipped and the row counts as passing (true).
                    boolean rowDimIsInvalid = true;
                    if (rowDimInRelation) {
                        dimMemberMap.putAll(rowDimMemberMap);
                        rowDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache,dimMemberMap, dimRelationMap, relationMemberMap);
                    }
                    for (int j = colStart; j < colEnd; j++) {
                        //判断列+pov+行的组合是否有效
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                        if (colDims == null || colDims.size() == 0) {
                            continue;
                        }
                        ECell eCell1 = sheet.getECell(i, j);

                        // Cells already locked are left out of the list; cells that are not
                        // StyleCell instances are still listed but are ignored later by
                        // lockSheetCell.
                        if (eCell1 instanceof StyleCell) {
                            StyleCell eCell = (StyleCell) sheet.getECell(i, j);
                            //如果已经被锁定了  则不再处理
                            if (eCell.isLocked()) {
                                continue;
                            }
                        }

                        // Row passed: the cell is locked only when column dimensions take part in
                        // a relation and the full page+row+column map gets false; if no column
                        // dimension is in a relation, nothing in this row is locked.
                        if (rowDimIsInvalid) {
                            Map<String, String> colDimMemberMap = colDims.entrySet().stream()
                                    .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                            if (colDimInRelation) {
                                dimMemberMap.putAll(colDimMemberMap);
                                //如果无效 则收集该单元格
                                if (!DimensionRelationUtils.isInvalidMemberMap(modelCache,dimMemberMap, dimRelationMap, relationMemberMap)){
                                    lockIndex.add(new Integer[]{i, j});
                                }
                            }
                        } else {
                            // Row check failed: every column of this row that has column members
                            // is locked without looking at those members.
                            lockIndex.add(new Integer[]{i, j});
                        }
                    }
                } else {

                    // Page members already got false, so every unlocked cell that has both row and
                    // column members is locked without further checks.
                    for (int j = colStart; j < colEnd; j++) {
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                        if (colDims == null || colDims.size() == 0) {
                            continue;
                        }
                        ECell eCell1 = sheet.getECell(i, j);
                        if (eCell1 instanceof StyleCell) {
                            StyleCell eCell = (StyleCell) sheet.getECell(i, j);
                            if (eCell.isLocked()) {
                                continue;
                            }
                        }

                        lockIndex.add(new Integer[]{i, j});
                    }
                }

            }
            //给单元格上色
            lockSheetCell(sheet, lockIndex);

        }
    }

    /**
     *     维度关系 填报空格锁格
     *
     */
    private void lockVoidRelationMemberCellFix( FixSpreadLockContext fixSpreadLockContext){

        IEbSpreadManager ebSpreadManager = fixSpreadLockContext.getEbSpreadManager();
        // Returns without locking when there is no spread manager, no multi-area, or no relation
        // for the process.
        if(ebSpreadManager == null) {
            return;
        }

        List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
        if(multiAreaManager == null || multiAreaManager.size() == 0) {
            return;
        }
        IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
        Long processId = ebSpreadManager.getReportProcessId();
        //维度对应的关系
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view,processId);
        if( dimRelationMap.isEmpty()){
            return ;
        }

        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(view,processId);

        //首先判断 pov维度 是否能得行列一个无效组合 ，有则直接锁行
        boolean pageDimIsinvalid = true;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        Map<String, String> dimMemberMap = new HashMap<>(16);
        if(pageViewDimMemberMap != null){
            // Unlike the dynamic mode, a page dimension with no member or no number is kept with
            // an empty string and takes part in the check; the empty string also stops toMap from
            // throwing on a null value.
            dimMemberMap = pageViewDimMemberMap
                    .entrySet()
                    .stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            kv -> kv.getValue() != null && kv.getValue().getNumber() != null ? kv.getValue().getNumber() : ""
                    ));

            // When this is false, every full-leaf cell of every area is locked below without a
            // per-cell check.
            pageDimIsinvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache,dimMemberMap, dimRelationMap, relationMemberMap);

        }
        // dimMemberMap holds the page members only. Each cell is checked on its own copy with the
        // cell's members added, so no cell keeps values from earlier cells or areas.
        for(MultiAreaManager areaManager : multiAreaManager ){
            if(areaManager == null) {
                continue;
            }
            // Each area gets its own lock list, so each area produces its own AreasStyle.
            List<Integer[]> lockIndex = new ArrayList<>(16);
            RangeModel areaRange = areaManager.getAreaRange();
            if(areaRange == null){
                continue;
            }
            MultiAreaManager.ValueArea areaStart = areaManager.getValueAreaStart();

            if(areaStart == null) {
                continue;
            }
            // Unlike the dynamic mode, the bounds are inclusive: the scan starts at the value
            // area's first row and column and runs through the range's YEnd and XEnd; e.g.
            // row_start 3 and YEnd 5 scan rows 3, 4 and 5.
            int colStart = areaStart.getCol_start();
            int colEnd = areaRange.getXEnd() ;
            int rowStart = areaStart.getRow_start();
            int rowEnd = areaRange.getYEnd();

            List<String> rowpartitionDims = areaManager.getRowpartitionDims();
            List<String> colpartitionDims = areaManager.getColpartitionDims();

            // Counts the row plus column partition dimensions; e.g. 2 row dimensions and 1 column
            // dimension give 3, and a cell is checked only when it yields that many members.
            int rowAndColSize = 0;
            if (rowpartitionDims != null) {
                rowAndColSize += rowpartitionDims.size();
            }
            if (colpartitionDims != null) {
                rowAndColSize += colpartitionDims.size();
            }
            for(int i  = rowStart ; i <= rowEnd ; i ++){
                for(int j = colStart ; j <= colEnd ; j ++){

                    Map<String, String> dimensionData = getDimenAndMemberMapByCell(ebSpreadManager,i,j);
                    // A smaller map means no area covers the cell, a member is not a leaf, or an
                    // entry had an empty key or a null member; such cells are never locked.
                    if(dimensionData.size() == rowAndColSize){

                        if(pageDimIsinvalid){

                            Map<String, String> cellMemberMap = new HashMap<>(dimMemberMap);
                            cellMemberMap.putAll(dimensionData);

                            // As in the dynamic mode, a false result from isInvalidMemberMap locks
                            // the cell.
                            if(!DimensionRelationUtils.isInvalidMemberMap(modelCache,cellMemberMap, dimRelationMap, relationMemberMap)){
                                lockIndex.add(new Integer[]{i,j});
                            }
                        }else{
                            lockIndex.add(new Integer[]{i,j});
                        }
                    }

                }
            }
            //给单元格上色
            this.lockSheetCellFix(fixSpreadLockContext,lockIndex);

        }


    }


    /**
     * Maps each row dimension and then each column dimension of the cell to its member number,
     * using the cell's position relative to the area that the spread manager finds for it. The
     * LinkedHashMap keeps row entries before column entries. The result is an empty map when no
     * area covers the cell or a relative index is negative, and a partial map when a non-leaf
     * member is met.
     */
    public Map<String,String> getDimenAndMemberMapByCell(IEbSpreadManager ebSpreadManager, int row, int col){


        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(row, col);

        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {

        } else {
            int rowIndex = areaInfo.getRelativerow();
            int colIndex = areaInfo.getRelativecol();
            MultiAreaManager areaManager = areaInfo.getMultiAreaManager();

            Map<String, CellDimMember> rowMems = areaManager.getRowpartitionDimMemsByRow(rowIndex);
            Map<String, CellDimMember> colMems = areaManager.getColpartitionDimMemsByCol(colIndex);

            loadLeafDims(allDimMap, rowMems, colMems);
        }
        return allDimMap;
    }

    /**
     * Returns true as soon as a non-leaf row member is met, and in that case column members are
     * never loaded; the caller above ignores the result and relies on the map size instead.
     */
    private boolean loadLeafDims(Map<String, String> allDimMap, Map<String, CellDimMember> rowMems, Map<String, CellDimMember> colMems) {
        boolean isNotLeaf = loadRowOrColDims(allDimMap, rowMems);
        if (isNotLeaf) {
            return isNotLeaf;
        }
        isNotLeaf = loadRowOrColDims(allDimMap, colMems);
        if (isNotLeaf) {
            return isNotLeaf;
        }
        return false;
    }

    /**
     * Entries with an empty key or a null member are skipped without stopping, and the first
     * non-leaf member ends the walk, leaving the entries read before it in the map; e.g. in
     * iteration order leaf A, non-leaf B, leaf C puts only A.
     */
    private boolean loadRowOrColDims(Map<String, String> allDimMap, Map<String, CellDimMember> rowMems) {
        if (rowMems != null) {
            Iterator<Map.Entry<String, CellDimMember>> iterator = rowMems.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CellDimMember> next = iterator.next();
                String dimKey = next.getKey();
                CellDimMember dimMember = next.getValue();
                if (StringUtils.isEmpty(dimKey) || dimMember == null) {
                    continue;
                }
                if (dimMember.isIsleaf() == false) {
                    return true;
                }
                allDimMap.put(dimKey, dimMember.getDimMemberNumber());
            }
        }
        return false;
    }



    /**
     * 进行锁定格子的上色，行列+pov 行列有一个无效时  填报锁格用
     */
    private  void lockSheetCellFix(FixSpreadLockContext fixSpreadLockContext,List<Integer[]> lockIndex){
        // An empty or null list adds no style at all.
        if(lockIndex == null || lockIndex.size() == 0 ){
            return ;
        }
        // Builds one AreasStyle with a grey background, black text and setL(true) for every
        // collected cell, and appends it to the context's style list.
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo styleInfo = new CellStyleInfo();
        styleInfo.setBkc("#E6E8EE");
        styleInfo.setFrc("#000000");
        styleInfo.setL(true);
        //初始化行值索引
        int rowIndex = 0;
        //初始化列值索引
        int colIndex = 1;
        List<CellArea> range = new ArrayList<>(lockIndex.size()*2);
        for(Integer[] indexes : lockIndex){
            if(indexes == null || indexes.length != 2){
                continue;
            }
            // Each pair is [row, column] and becomes a 1x1 area; pairs that are null or not of
            // length 2 are skipped above.
            CellArea cellArea = new CellArea(indexes[rowIndex],indexes[colIndex],1,1);
            range.add(cellArea);
        }
        areasStyle.setStyle(styleInfo);
        areasStyle.setRange(range);
        fixSpreadLockContext.getAreasStyles().add(areasStyle);
    }

    /**
     * 进行锁定格子的上色，动态锁格用
     */
    private void lockSheetCell( ISheet sheet, List<Integer[]> lockIndex) {
        // Writes the lock flag and the same grey and black colors as the fill-in mode straight
        // onto each listed cell; pairs that are null, not of length 2, or pointing at a
        // non-StyleCell are skipped.
        if(sheet == null || lockIndex == null || lockIndex.size() == 0) {
            return;
        }
        for(Integer[] arr : lockIndex) {
            if(arr == null || arr.length != 2) {
                continue;
            }
            int row = arr[0];
            int col = arr[1];
            ECell eCell = sheet.getECell(row, col);
            if(!(eCell instanceof StyleCell)) {
                continue;
            }
            StyleCell styleCell = (StyleCell)eCell;
            styleCell.setLocked(true);
            styleCell.setForeColor("#000000");
            styleCell.setBackColor("#E6E8EE");
        }
    }


}
