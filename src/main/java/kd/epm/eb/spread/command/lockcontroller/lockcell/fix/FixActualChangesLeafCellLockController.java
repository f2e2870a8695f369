/*
 * Decides which cells of a spreadsheet form to lock when the change-type dimension is a leaf under
 * the change-type member numbered "ActualChanges" and the data type is not "Actual" or the version
 * is not "ACTUAL". controlfix first returns unless at least one change-type member in the sheet is
 * such a leaf. It then checks which of the change-type, data-type and version dimensions are fixed
 * on the page view. If the page members alone settle the case, it locks all data. Otherwise it
 * hands the dimensions that sit in row or column partitions to a helper that walks every
 * multi-area manager and locks whole rows, whole columns or single row/column intersections. The
 * dataTypeNumber and versionNumber fields carry page-view members from controlfix into those
 * helpers, so controlfix must assign them before it calls the helper that reads them.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 变动维成员为实际变动的叶子，且数据类型不是实际 或 版本不是实际时，锁定对应数据
 */
public class FixActualChangesLeafCellLockController implements ISpreadLockControl {

    // 锁定全部数据时的背景色
    public static final String DARKCOLOR = "#E6E8EE";
    /**
     * Dimension number of the system change-type dimension; used as the key into the page-view
     * map, into the all-dimension member map, and into the row and column partition dimension
     * lists.
     */
    private static final String CHANGE_TYPE = SysDimensionEnum.ChangeType.getNumber(); // 变动
    // 数据类型
    private static final String DATA_TYPE = SysDimensionEnum.DataType.getNumber();
    /**
     * Dimension number of the system version dimension, used as a key in the same way as
     * CHANGE_TYPE and DATA_TYPE.
     */
    private static final String VERSION = SysDimensionEnum.Version.getNumber();

    /**
     * Data-type member taken from the page view; assigned only in the controlfix branches where
     * data type is on the page and change type is not. It is read by oneDimInRowColView for the
     * change-type case and by twoDimInRowColViewByChangeTypeAndVersion. If it holds null,
     * !"Actual".equals(null) is true, so the data-type half of each lock condition holds.
     */
    private String dataTypeNumber;
    /**
     * Version member taken from the page view; assigned only where version is on the page and
     * change type is not. It is read by oneDimInRowColView for the change-type case and by
     * twoDimInRowColViewByChangeTypeAndDataType. A null value makes !"ACTUAL".equals(null) true.
     */
    private String versionNumber;
    /**
     * Records each whole-sheet lock. The trailing number in the message tells which of the three
     * page-view branches applied it.
     */
    private static final Log log = LogFactory.getLog(FixActualChangesLeafCellLockController.class);
    /**
     * Entry point. It picks one of eight cases from which of the three dimensions are present in
     * the page-view map, where a null entry means that dimension is not fixed on the page. It
     * locks the whole sheet only when every dimension involved is on the page. Otherwise it hands
     * the remaining dimensions to a row/column helper. The early leaf check covers every member
     * the sheet uses, so a sheet with no ActualChanges leaf anywhere is never locked.
     */
    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        // 变动列是否含有实际变动的叶子
        if (!checkChangeTypeMemberHasActualChangesLeaf(styleControlContext)){
            // No ActualChanges leaf appears among the change-type members, so none of the lock
            // rules below can match any cell.
            return;
        }
        // 下面根据页面维度中的变动、数据类型和版本控制
        Map<String, PageViewDimMember> pvDimMems = styleControlContext.getEbSpreadManager().getPageViewDims();
        // A null result for any of these three lookups means the dimension is not on the page
        // view. Each combination of nulls selects one branch below.
        PageViewDimMember pvDimChangType = pvDimMems.get(CHANGE_TYPE);
        PageViewDimMember pvDimDataType = pvDimMems.get(DATA_TYPE);
        PageViewDimMember pvDimVersion = pvDimMems.get(VERSION);
        // All three dimensions are fixed for the whole sheet, so one decision covers every cell
        // and lockAllData is used instead of per-row or per-column locks.
        if(pvDimChangType != null && pvDimDataType != null && pvDimVersion != null){
            String changTypeNumber = pvDimChangType.getNumber();
            String dataTypeNumber = pvDimDataType.getNumber();
            String versionNumber = pvDimVersion.getNumber();
            // True unless both the data type is exactly "Actual" and the version is exactly
            // "ACTUAL". The string comparison is case-sensitive. Example: data type "Actual",
            // version "ACTUAL" gives false and nothing is locked; data type "Actual" with any
            // other version gives true.
            boolean actualFlag = !"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(versionNumber);
            if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber) && actualFlag){
                // Locks every data cell with the DARKCOLOR background. The first argument is
                // passed as null.
                styleControlContext.lockAllData(null, DARKCOLOR);
                log.info("locked by FixActualChangesLeafCellLockController 1");
            }
        }
        else if (pvDimChangType != null && pvDimDataType != null){
            // Change type and data type are on the page; version sits in the rows or columns of
            // the areas.
            String changTypeNumber = pvDimChangType.getNumber();
            String dataTypeNumber = pvDimDataType.getNumber();
            // Every cell shares this page change-type member, so when it is not an ActualChanges
            // leaf no cell can qualify.
            if (!checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)){
                return;
            }
            // A non-Actual page data type already satisfies the "or" condition for every cell, so
            // version does not need to be inspected. With an Actual data type, each row or
            // column's version member decides.
            if (!"Actual".equals(dataTypeNumber)){
                styleControlContext.lockAllData(null, DARKCOLOR);
                log.info("locked by FixActualChangesLeafCellLockController 2");
            }else {
                // 版本在行列中
                oneDimInRowColView(styleControlContext, VERSION);
            }
        }
        else if (pvDimChangType != null && pvDimVersion != null){
            // Change type and version are on the page; data type sits in the rows or columns.
            String changTypeNumber = pvDimChangType.getNumber();
            String versionNumber = pvDimVersion.getNumber();
            if (!checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)){
                return;
            }
            // A non-ACTUAL page version locks everything. With ACTUAL, each row or column's
            // data-type member decides.
            if (!"ACTUAL".equals(versionNumber)){
                styleControlContext.lockAllData(null, DARKCOLOR);
                log.info("locked by FixActualChangesLeafCellLockController 3");
            }else {
                // 数据类型在行列中
                oneDimInRowColView(styleControlContext, DATA_TYPE);
            }
        }
        else if (pvDimChangType != null){
            // Only change type is on the page, and it has passed the leaf check. Data type and
            // version are both looked up per row or column.
            String changTypeNumber = pvDimChangType.getNumber();
            // The page change-type member is not an ActualChanges leaf, so nothing is locked.
            if (!checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)){
                return;
            }
            // 数据类型和版本 均在行列中
            twoDimInRowColViewByDataTypeAndVersion(styleControlContext);
        }
        else if (pvDimDataType != null && pvDimVersion != null){
            // 提取dataTypeNumber、versionNumber
            this.dataTypeNumber = pvDimDataType.getNumber();
            // Change type is in rows or columns here and must be checked per row or column. The
            // page data type and version go into fields because oneDimInRowColView reads them for
            // the change-type case instead of taking them as parameters.
            this.versionNumber = pvDimVersion.getNumber();
            // 变动类型在行列中
            oneDimInRowColView(styleControlContext, CHANGE_TYPE);
        }
        else if (pvDimDataType != null){
            // Only data type is on the page. The helper combines this field with per-row/column
            // change-type and version members.
            this.dataTypeNumber = pvDimDataType.getNumber();
            // 变动和版本均在行列中
            twoDimInRowColViewByChangeTypeAndVersion(styleControlContext);
        }
        else if (pvDimVersion != null){
            // Only version is on the page. The helper combines this field with per-row/column
            // change-type and data-type members.
            this.versionNumber = pvDimVersion.getNumber();
            // 变动和数据类型均在行列中
            twoDimInRowColViewByChangeTypeAndDataType(styleControlContext);
        }else {
            // 变动、数据类型和版本均在行列中
            threeDimInRowColView(styleControlContext);
        }
    }

    /**
     * 检查变动维度成员多维数据集是否包含实际异动的叶子
     */
    private boolean checkChangeTypeMemberHasActualChangesLeaf(FixSpreadLockContext styleControlContext){
        // Without a context or spread manager nothing can be inspected, and false makes controlfix
        // return without locking.
        if(styleControlContext==null || styleControlContext.getEbSpreadManager() == null){
            return false;
        }
        // Maps each dimension number to the set of member numbers used in the sheet. Only the
        // change-type entry is used here.
        Map<String, Set<String>> dimMemMaps = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers();
        Set<String> changeTypeMems = dimMemMaps.get(CHANGE_TYPE);
        // The sheet has no change-type dimension at all, so no ActualChanges leaf can occur.
        if (changeTypeMems==null){
            return false;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // Stops at the first member that is an ActualChanges leaf. An empty set falls through to
        // false.
        for(String member: changeTypeMems){
            if(checkMemberIsActualChangesLeaf(ebSpreadManager, member)){
                return true;
            }
        }
        return false;
    }

    /**
     * 检查变动维度是否为实际变动的叶子
     */
    private boolean checkMemberIsActualChangesLeaf(IEbSpreadManager ebSpreadManager, String changeTypeMemberNumber){
        // Gives false without a model or for a null or empty member number. This covers cell
        // members whose number is missing.
        if(ebSpreadManager.getModelobj() == null || StringUtils.isEmpty(changeTypeMemberNumber)){
            return false;
        }
        // The model id is needed both for the cache fallback below and for the business-model
        // check.
        Long modelId = ebSpreadManager.getModelobj().getId();
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        // Uses the model's cache from ModelCacheContext when the spread manager holds no cache
        // helper.
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        // Looks up the change-type member numbered "ActualChanges". If the model has no such
        // member, the result is null and the method gives false.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
        // The member must exist and the model must have a business model per
        // CommonUtils.hasBusinessModel; otherwise no member counts as a leaf.
        if (member != null && CommonUtils.hasBusinessModel(modelId) && StringUtils.isNotEmpty(changeTypeMemberNumber)) {
            List<Member> leaf = member.getLeaf();
            // Builds the list of leaf numbers of the ActualChanges member as returned by getLeaf,
            // and matches against it by exact string equality. The list is rebuilt on every call,
            // including once per row or cell in the loops below.
            List<String> leafMemberNumbers = leaf.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            if(leafMemberNumbers.contains(changeTypeMemberNumber)){
                return true;
            }
        }
        return false;
    }

    /**
     * 处理多维数据集的rowColDimNumber维度在行列中
     */
    private void oneDimInRowColView(FixSpreadLockContext styleControlContext, String rowColDimNumber) {
        if (styleControlContext == null) {
            return;
        }
        // Exactly one of these flags can be true; any other dimension number leaves all three
        // false and the method returns.
        boolean isDataType = rowColDimNumber.equals(DATA_TYPE);
        boolean isVersion = rowColDimNumber.equals(VERSION);
        boolean isChangType = rowColDimNumber.equals(CHANGE_TYPE);
        if(!isDataType && !isVersion && !isChangType){
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        // Each multi-area manager is handled on its own, and the dimension may sit in rows in one
        // area and in columns in another.
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            // When the dimension is not among the row dimensions, the column lists are used. If it
            // is in neither, no dimNumber matches and nothing is locked for that area.
            boolean isInRow = multiAreaManager.getRowpartitionDims().contains(rowColDimNumber);
            List<String> dimNumbers = isInRow ? multiAreaManager.getRowpartitionDims():multiAreaManager.getColpartitionDims();
            List<List<CellDimMember>> rowColDimMems = isInRow?multiAreaManager.getRowpartitionDimMems(): multiAreaManager.getColpartitionDimMems();
            // rowcol indexes a row or column within the area and is passed straight to lockRowCol.
            for (int rowcol = 0; rowcol < rowColDimMems.size(); rowcol++) {
                List<CellDimMember> cellDimMembers = rowColDimMems.get(rowcol);
                if (cellDimMembers == null || cellDimMembers.size() == 0) {
                    continue;
                }
                boolean lock = false;
                // i is the position in dimNumbers that matches the current cell member. It is also
                // advanced for null members so the two lists stay aligned. Example: dims [Entity,
                // Version] with members [null, V] skips index 0, and V is paired with Version at
                // index 1.
                int i=0;
                for (CellDimMember cellDimMember : cellDimMembers) {
                    if(cellDimMember == null){
                        i++;
                        continue;
                    }
                    // Requires dimNumbers to be at least as long as the member list; a longer
                    // member list makes get(i) throw.
                    String dimNumber = dimNumbers.get(i);
                    String dimMemberNumber = cellDimMember.getDimMemberNumber();
                    i++;
                    if(!rowColDimNumber.equals(dimNumber)){
                        continue;
                    }
                    // Data type in the partition: any member other than "Actual" locks the row or
                    // column. The version is already known to be ACTUAL from the page.
                    if(isDataType && (!"Actual".equals(dimMemberNumber))){
                        lock = true;
                        break;
                    }
                    // Version in the partition: any member other than "ACTUAL" locks it. The data
                    // type is already known to be Actual from the page.
                    if(isVersion && (!"ACTUAL".equals(dimMemberNumber))){
                        lock = true;
                        break;
                    }
                    // Change type in the partition: lock only when the member is an ActualChanges
                    // leaf and the page data type or version, taken from the fields, is not
                    // actual. Example: fields "Actual" and "ACTUAL" never lock; a leaf with any
                    // other field value does.
                    if (isChangType && checkMemberIsActualChangesLeaf(spreadManager, dimMemberNumber) &&
                            (!"Actual".equals(this.dataTypeNumber) || !"ACTUAL".equals(this.versionNumber))) {
                        lock = true;
                        break;
                    }
                }
                // The final boolean chooses whether lockRowCol treats rowcol as a row or a column.
                // The lock uses "#000000" and "#FFF8E1".
                if (lock) {
                    styleControlContext.lockRowCol("#000000", "#FFF8E1", rowcol, multiAreaManager, isInRow);
                }
            }
        }
    }

    /**
     * 变动维在页维度 数据类型和版本维度在多维数据集的行列 检查是否锁定
     */
    private void twoDimInRowColViewByDataTypeAndVersion(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            boolean isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            boolean isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            boolean isVersionInRow = rowdimnums.contains(VERSION);
            boolean isVersionInCol = coldimnums.contains(VERSION);
            // 先获取数据类型和版本维度在维度的下标
            int dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);
            int versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);
            // Both dimensions are in the rows, so one row's members decide the whole row.
            if(isDataTypeInRow && isVersionInRow){
                // 多维度集的数据类型和版本都在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    // 数据类型非实际时，都需要锁定
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    // These two checks are independent, so a row with both a non-Actual data type
                    // and a non-ACTUAL version is passed to lockRowCol twice.
                    if (dtMember!=null && !"Actual".equals(dtMember.getDimMemberNumber())){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                    // 版本非actual时，都需要锁定
                    if(versionMember!=null && (!"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            }
            else if(isDataTypeInCol && isVersionInCol){
                // 多维度集的数据类型和版本都在列维
                for (int col = 0; col < coldimmems.size(); col++) {
                    // Same rule as the row case, applied to each column, with false passed to
                    // lockRowCol for a column.
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    // 数据类型非实际时，都需要锁定
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if (dtMember!=null && !"Actual".equals(dtMember.getDimMemberNumber())){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                    // 版本非actual时，都需要锁定
                    if(versionMember!=null && (!"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            }
            else if(isDataTypeInRow){
                // 数据类型在行维  版本在列维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // Reached with data type in rows and version not in rows. The outer loop reads
                    // the data type once per row, and the inner loop pairs it with every column's
                    // version.
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    // A row without a data-type member locks none of its cells.
                    CellDimMember dtMember = rowMembers.get(dtIndex);
                    if (dtMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        CellDimMember versionMember = cellDimMembers.get(versionIndex);
                        // The five-argument lockRowCol locks only the cell where this row meets
                        // this column. Example: data type "Actual" with a column version of
                        // "ACTUAL" leaves the cell open; any other column version locks it.
                        if(versionMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isDataTypeInCol){
                // 数据类型在列维  版本在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // Mirror of the previous layout: version is read per row and data type per
                    // column, and the same "or" condition picks single cells.
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember versionMember = rowMembers.get(versionIndex);
                    if (versionMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        CellDimMember dtMember = cellDimMembers.get(dtIndex);
                        if(dtMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
        }
    }


    /**
     * 变动维度和版本维度在多维度的行维和列维
     */
    private void twoDimInRowColViewByChangeTypeAndVersion(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            boolean isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);
            boolean isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);
            boolean isVersionInRow = rowdimnums.contains(VERSION);
            boolean isVersionInCol = coldimnums.contains(VERSION);
            // 先获取变动和版本维度在维度的下标
            int ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);
            int versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);
            if(isChangeTypeInRow && isVersionInRow){
                // 多维度集的变动和版本都在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if (ctMember==null || versionMember==null){
                        continue;
                    }
                    // Combines the page data type from the field with this row's version. Example:
                    // field "Actual" and row version "ACTUAL" gives false, so even a leaf change
                    // type leaves the row open.
                    boolean actualChangesFlag = !"Actual".equals(this.dataTypeNumber) || !"ACTUAL".equals(versionMember.getDimMemberNumber());
                    // 变动维是实际的异动，且数据类型非实际 或者 版本非actual时，都需要锁定
                    if(checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && actualChangesFlag){
                        // Locks the whole row, since both deciding members belong to it.
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            }
            else if(isChangeTypeInCol && isVersionInCol){
                // 多维度集的变动和版本都在列维
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if (ctMember==null || versionMember==null){
                        continue;
                    }
                    boolean actualChangesFlag = !"Actual".equals(this.dataTypeNumber) || !"ACTUAL".equals(versionMember.getDimMemberNumber());
                    // Same rule per column, with false passed so that lockRowCol treats the index
                    // as a column.
                    if(checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && actualChangesFlag){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            }
            else if(isChangeTypeInRow){
                // 变动在行维  版本在列维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = rowMembers.get(ctIndex);
                    // Testing the leaf once per row avoids scanning the columns for rows that can
                    // never lock.
                    if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                        // 变动维度必须是实际的异动时，才需要检测
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        CellDimMember versionMember = cellDimMembers.get(versionIndex);
                        // Locks the single intersecting cell when the page data type is not Actual
                        // or the column's version is not ACTUAL. A column without a version member
                        // is skipped.
                        if(versionMember!=null && (!"Actual".equals(this.dataTypeNumber) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isChangeTypeInCol){
                // 变动在列维  版本在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    // Change type is in the columns and version in the rows, so the version is
                    // fixed per row and the leaf test runs once for each row and column pair.
                    CellDimMember versionMember = rowMembers.get(versionIndex);
                    if (versionMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember ctMember = cellDimMembers.get(ctIndex);
                        // A column whose change-type member is missing or not an ActualChanges
                        // leaf never locks a cell in any row.
                        if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                            // 变动维度必须是实际的异动时，才需要检测
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        if((!"Actual".equals(this.dataTypeNumber) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
        }
    }

    /**
     * 变动维度和数据类型在多维度的行维和列维
     */
    private void twoDimInRowColViewByChangeTypeAndDataType(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            boolean isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);
            boolean isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);
            boolean isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            boolean isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            // 先获取变动和数据类型维度在维度的下标
            int ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);
            int dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);

            if(isChangeTypeInRow && isDataTypeInRow){
                // 多维度集的变动和数据类型都在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    if (ctMember==null || dtMember==null){
                        continue;
                    }
                    // Combines this row's data type with the page version from the field. Example:
                    // data type "Actual" and field "ACTUAL" gives false, so no lock.
                    boolean actualChangesFlag = !"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(this.versionNumber);
                    if(checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && actualChangesFlag){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            }
            else if(isChangeTypeInCol && isDataTypeInCol){
                // 多维度集的变动和数据类型都在列维
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    // Change type and data type are both in the columns, so each column is decided
                    // on its own and locked as a whole.
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    if (ctMember==null || dtMember==null){
                        continue;
                    }
                    boolean actualChangesFlag = !"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(this.versionNumber);
                    if(checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && actualChangesFlag){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            }
            else if(isChangeTypeInRow){
                // 变动在行维  数据类型在列维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = rowMembers.get(ctIndex);
                    // Rows whose change-type member is missing or not a leaf are skipped before
                    // any column is read.
                    if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        CellDimMember dtMember = cellDimMembers.get(dtIndex);
                        // Locks the intersection when the column's data type is not Actual or the
                        // page version is not ACTUAL.
                        if(dtMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(this.versionNumber))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isChangeTypeInCol){
                // 变动在列维  数据类型在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    // The data type comes from the row here, and change type is tested per column
                    // inside the inner loop.
                    CellDimMember dtMember = rowMembers.get(dtIndex);
                    if (dtMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember ctMember = cellDimMembers.get(ctIndex);
                        // Skips columns whose change-type member is missing or not an
                        // ActualChanges leaf.
                        if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        if(!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(this.versionNumber)){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
        }
    }


    /**
     * 变动、数据类型和版本均在多维数据集的行列中
     */
    private void threeDimInRowColView(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            boolean isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);
            boolean isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);
            boolean isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            boolean isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            boolean isVersionInRow = rowdimnums.contains(VERSION);
            boolean isVersionInCol = coldimnums.contains(VERSION);
            // 先获取变动、数据类型和版本维度在维度的下标
            int ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);
            int dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);
            int versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);
            // All three dimensions are in the rows, so each row carries a complete change-type,
            // data-type and version combination.
            if(isChangeTypeInRow && isDataTypeInRow && isVersionInRow){
                // 多维度集的变动、数据类型和版本均在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if (ctMember==null || dtMember==null || versionMember==null){
                        continue;
                    }
                    // False only for data type "Actual" with version "ACTUAL". The leaf test on
                    // the change type is then the remaining gate.
                    boolean actualChangesFlag = !"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber());
                    if(checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && actualChangesFlag){
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            }
            else if(isChangeTypeInCol && isDataTypeInCol && isVersionInCol){
                // 多维度集的变动、数据类型和版本均在列维
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if (ctMember==null || dtMember==null || versionMember==null){
                        continue;
                    }
                    boolean actualChangesFlag = !"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber());
                    if(checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && actualChangesFlag){
                        // Same rule as the all-rows case, applied per column and locking the whole
                        // column.
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            }
            else if(isChangeTypeInRow && isDataTypeInRow && isVersionInCol){
                // Change type and data type are read per row and version per column.
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // 变动、数据类型在行维  版本在列维
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = rowMembers.get(ctIndex);
                    CellDimMember dtMember = rowMembers.get(dtIndex);
                    // Rows whose change type is not an ActualChanges leaf are skipped before the
                    // columns are read.
                    if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                        continue;
                    }
                    if(dtMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        CellDimMember versionMember = cellDimMembers.get(versionIndex);
                        // Locks the intersection when the row's data type is not Actual or the
                        // column's version is not ACTUAL. A column with no version member is
                        // passed over.
                        if(versionMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isChangeTypeInRow && isDataTypeInCol && isVersionInRow){
                // 变动、版本在行维  数据类型在列维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = rowMembers.get(ctIndex);
                    // Change type and version come from the row and data type from each column.
                    // Rows without a version member are skipped after the leaf test.
                    CellDimMember versionMember = rowMembers.get(versionIndex);
                    if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                        continue;
                    }
                    if(versionMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        // 数据类型非实际 或者 版本非actual时，需要锁定
                        CellDimMember dtMember = cellDimMembers.get(dtIndex);
                        // Example: row version "ACTUAL" with a column data type of "Actual" leaves
                        // the cell open; any other data type locks it.
                        if(dtMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isChangeTypeInRow && isDataTypeInCol && isVersionInCol){
                // 变动在行维  数据类型和版本在列维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // Only the change type is in the rows. Data type and version are both read
                    // from each column.
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember ctMember = rowMembers.get(ctIndex);
                    // Like the other layouts with change type in the rows, the leaf test runs once
                    // per row.
                    if (ctMember==null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember dtMember = cellDimMembers.get(dtIndex);
                        CellDimMember versionMember = cellDimMembers.get(versionIndex);
                        // Both column members must be present. The cell is locked when either of
                        // them is not actual.
                        if(dtMember!=null && versionMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isChangeTypeInCol && isDataTypeInRow && isVersionInRow){
                // 变动在列维  数据类型和版本在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // Data type and version come from the row, so the data-type/version half of
                    // the condition is the same for every column in it. The leaf test still runs
                    // per column because the change type comes from the columns.
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember dtMember = rowMembers.get(dtIndex);
                    CellDimMember versionMember = rowMembers.get(versionIndex);
                    if (dtMember==null || versionMember==null){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember ctMember = cellDimMembers.get(ctIndex);
                        // 数据类型或者版本非actual时，需要锁定
                        if(ctMember!=null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())){
                            if (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                }
            }
            else if(isChangeTypeInCol && isDataTypeInRow && isVersionInCol){
                // 变动、版本在列维, 数据类型维在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // Data type comes from the row; change type and version come from each column.
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember dtMember = rowMembers.get(dtIndex);
                    if (dtMember==null ){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember ctMember = cellDimMembers.get(ctIndex);
                        CellDimMember versionMember = cellDimMembers.get(versionIndex);
                        // 数据类型或者版本非actual时，需要锁定
                        if(ctMember!=null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && versionMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
            else if(isChangeTypeInCol && isDataTypeInCol && isVersionInRow){
                // 变动、数据类型在列维  版本在行维
                for (int row = 0; row < rowdimmems.size(); row++) {
                    // Version comes from the row; change type and data type come from each column.
                    List<CellDimMember> rowMembers = rowdimmems.get(row);
                    if (rowMembers == null || rowMembers.size() == 0) {
                        continue;
                    }
                    CellDimMember versionMember = rowMembers.get(versionIndex);
                    if (versionMember==null ){
                        continue;
                    }
                    for (int col = 0; col < coldimmems.size(); col++) {
                        List<CellDimMember> cellDimMembers = coldimmems.get(col);
                        if (cellDimMembers == null || cellDimMembers.size() == 0) {
                            continue;
                        }
                        CellDimMember ctMember = cellDimMembers.get(ctIndex);
                        CellDimMember dtMember = cellDimMembers.get(dtIndex);
                        // 数据类型或者版本非actual时，需要锁定
                        if(ctMember!=null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && dtMember!=null && (!"Actual".equals(dtMember.getDimMemberNumber()) || !"ACTUAL".equals(versionMember.getDimMemberNumber()))){
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                        }
                    }
                }
            }
        }
    }
}
