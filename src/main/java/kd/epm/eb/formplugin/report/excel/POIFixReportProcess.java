/*
 * Builds a fixed-layout budget report into a POI spreadsheet container instead of a live page, for
 * export. invokeSpreadJson sets up the layout, either from a stored export serial or through the
 * parent build. deleteRowColDimArea then trims dimension header rows and columns and shifts the
 * coordinates of neighbouring areas. firstRefreshData reads float members once and feeds them to
 * refreshCellData, in one row window or in batches; each call expands float rows, queries OLAP
 * data, writes it and re-caches the spread manager in the page cache. The rebuildWithPreviewData
 * flag is set in invokeSpreadJson and read in deleteRowColDimArea, so that order of calls matters.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/***
 * POI方式的报表处理
 */
public class POIFixReportProcess extends FixReportProcess {

    /**
     * The logger is registered under the parent class FixReportProcess, so its messages appear in
     * that category.
     */
    private static final Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Handed to the POISpreadContainer that getspreadContainer creates lazily; it stays null
     * unless the workbook constructor or setWorkbook supplies it.
     */
    private XSSFWorkbook workbook = null;

    private String fileName = null;

    private String sheetName = null;

    /**
     * 最大值
     */
    private final static int MAX_REFRESH_ROWS = 500000;

    /**
     * 是否分批拉取数据
     */
    private boolean batchRefreshRows = false;

    /**
     * Height of each row window when batchRefreshRows is on; with 10_000 and the 500000 limit,
     * firstRefreshData makes 50 refresh calls.
     */
    private int batchRowSize = 10_000;

    /**
     * When false, firstRefreshData, refreshFloatMembers and refreshCellData all return at once, so
     * only the layout is produced.
     */
    private boolean isRefreshData = true;

    /**
     * 是否利用预览时的样式重新构建
     */
    private boolean rebuildWithPreviewData;

    /**
     * Decides the text written into dimension cells: EXPORT_TEMPLATE writes number@name regardless
     * of the display type.
     */
    private ReportExportTypeEnum exportTypeEnum;

    /**
     * No workbook is given here, so getspreadContainer later builds the container with a null
     * workbook and these names.
     */
    public POIFixReportProcess(String fileName, String sheetName,ReportExportTypeEnum exportTypeEnum, boolean isRefreshData) {
        super();
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.isRefreshData = isRefreshData;
        this.exportTypeEnum = exportTypeEnum;
    }

    /**
     * Leaves isRefreshData at true and exportTypeEnum at null, so buildSpreadRowColDimension
     * follows the display-type branch.
     */
    public POIFixReportProcess(XSSFWorkbook workbook, String fileName, String sheetName) {
        super();
        this.fileName = fileName;
        this.sheetName = sheetName;
        this.workbook = workbook;
    }

    /**
     * The given container is used as is; getspreadContainer never replaces it, and fileName and
     * workbook stay null.
     */
    public POIFixReportProcess(ISpreadContainer spreadContainer, String sheetName,ReportExportTypeEnum exportTypeEnum, boolean isRefreshData) {
        super();
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * Sets the report cache variables, then draws the page-view panel with page locking and
     * hidden-dimension display both turned off, passing on default members, the extra filter and
     * the drill-through key.
     */
    protected void rebuildPageView() {
        ITemplateModel templateModel =getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(),
                templateModel, this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(this.getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());//钻取操作需要
        pageViewPanelDraw.build();
    }

    /**
     * 更新报表模板，构建页面样式
     */
    @Override
    protected void invokeSpreadJson() {
        // Reset on every call, because it decides whether deleteRowColDimArea changes the
        // container or only the in-memory model.
        this.rebuildWithPreviewData = false;
        // 如果已经存在导出模板，直接导出
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo","spreadserial",
                new QFilter[] {new QFilter("template","=", this.getTemplateModel().getTemplateBaseInfo().getId())});
        if (dynamicObject!=null){
            String serial = dynamicObject.getString("spreadserial");
            if (StringUtils.isNotEmpty(serial)){
                // 重新构建报表的样式
                this.rebuildWithPreviewData = true;
                // The flag is set before invokeDeleteRowCol runs, so deleteRowColDimArea skips
                // every container deletion and only updates area ranges, the data sheet and the
                // formula map.
                getspreadContainer().rebuildSpread(serial);
                super.invokeDeleteRowCol();
            }
        }

        // With no record, or an empty serial, the parent builds the layout as usual.
        if (!this.rebuildWithPreviewData){
            super.invokeSpreadJson();
        }


    }

    /**
     * 删除行列
     *
     * @param areaManager
     * @param areaSetting
     * @param propertyMap
     * @param dataPoint
     * @param deleteRow
     * @param deleteCol
     */
    @Override
    protected Point deleteRowColDimArea(MultiAreaManager areaManager, IMultiAreaSetting areaSetting,
                                        Point dataPoint, Map<String, List<PropertyObj>> propertyMap,
                                        boolean deleteRow, boolean deleteCol) {

        // floatOnWhere 0 or 1 counts as floating, but only 0 gets its own trimming branch below;
        // for 1, only the row and column deletions further down run.
        boolean isFloat = ((areaSetting.getFloatOnWhere() == 0) || areaSetting.getFloatOnWhere() == 1);

        // coldims is the number of header rows above the data and rowdims the number of header
        // columns to its left.
        int coldims = areaSetting.getColdims().size();
        int rowdims = areaSetting.getRowdims().size();

        // Property columns add to the counts; in a floating area, properties of column dimensions
        // are not added to coldims.
        if (propertyMap != null) {
            // 固定浮动的属性维，在固定方向的不用考虑
            if (!isFloat) {
                coldims += DimPropertyHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
            }
            rowdims += DimPropertyHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        }

        CellArea cellArea = new CellArea(areaSetting.getAreaRange());

        // An explicit deleteRow or deleteCol request always wins; otherwise deletion is allowed
        // unless checkRowColOverlap reports an overlap of that kind.
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), this.getSpreadManager(), getspreadContainer());
        String overlapType = autoFloatHelper.checkRowColOverlap();
        boolean canDeleteRow = deleteRow ? deleteRow : !"row".equals(overlapType);
        boolean canDeleteCol = deleteCol ? deleteCol : !"col".equals(overlapType);

        Point newDataPoint = dataPoint;
        // Fixed area: remove rowdims columns at dataPoint.x and coldims rows at dataPoint.y, then
        // shrink the range and CellArea by the same amounts. Example: rowdims 2 and coldims 1 turn
        // X_end 10 into 8 and Y_end 5 into 4.
        if (!isFloat) {

            // 删除行列
            if (!this.rebuildWithPreviewData){
                getspreadContainer().fieldDeleteRowCol(cellArea, dataPoint.x, rowdims, false);
                getspreadContainer().fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
            }

            areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
            areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);

            cellArea.setCc(cellArea.getCc() - rowdims);
            cellArea.setRc(cellArea.getRc() - coldims);

            // The size checks stop the loop from deleting from a data sheet that has already run
            // out of columns or rows.
            for (int i = 0; i < rowdims; i++) {
                if (areaManager.getData().getDataSheet().getMaxColumnCount() > 0) {
                    areaManager.getData().getDataSheet().delColumn(0);
                }
            }
            for (int i = 0; i < coldims; i++) {
                if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                    areaManager.getData().getDataSheet().delRow(0);
                }
            }

        } else {
            /** 行浮动 或 列浮动*/
            if (areaSetting.getFloatOnWhere() == 0) {

                //判断浮动列是否超出坐标系
                String[] startPointSplit = areaManager.getStartpoint().split(":");
                // startpoint has the form "x:y"; the float columns fit only when x is at least
                // rowdims. Example: "3:0" with rowdims 2 passes and later becomes "1:0".
                boolean hasReservedFloatCols = Integer.parseInt(startPointSplit[0]) >= rowdims;

                if (hasReservedFloatCols) {
                    if (!this.rebuildWithPreviewData){
                        getspreadContainer().fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
                    }

                    //若浮动单位未超出坐标系，删除列和浮动单位
                    CellArea cellArea_header = new CellArea(cellArea.getR(), cellArea.getC() + rowdims,
                            dataPoint.y - cellArea.getR(), cellArea.getCc() - rowdims);

                    CellArea cellArea_data = new CellArea(dataPoint.y, cellArea.getC(),
                            cellArea.getRc() - cellArea_header.getRc(), cellArea.getCc());

                    if (!this.rebuildWithPreviewData){
                        getspreadContainer().fieldDeleteRowCol(cellArea_header, dataPoint.x, rowdims, false);
                        // The data part's column index is shifted left by rowdims to match its own
                        // column offset.
                        getspreadContainer().fieldDeleteRowCol(cellArea_data, dataPoint.x - rowdims, rowdims, false);
                    }

                    areaManager.getAreaRange().setX_end(areaManager.getAreaRange().getX_end() - rowdims);
                    areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);

                    for (int i = 0; i < coldims; i++) {
                        if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                            areaManager.getData().getDataSheet().delRow(0);
                        }
                    }

                    // Only the row count of cellArea is reduced here; its column count is not
                    // adjusted in this branch.
                    cellArea.setRc(cellArea.getRc() - coldims);

                    //设置区域起点
                    areaManager.setStartpoint((Integer.parseInt(startPointSplit[0]) - rowdims) + ":" + startPointSplit[1]);

                    // Columns to the left were removed, so the data point moves left by rowdims;
                    // this is the only case where the returned point differs from the input.
                    newDataPoint = new Point(dataPoint.x - rowdims, dataPoint.y);

                } else {
                    if (!this.rebuildWithPreviewData){
                        //若浮动单位已出坐标系，只删除列
                        getspreadContainer().fieldDeleteRowCol(cellArea, dataPoint.y, coldims, true);
                    }

                    areaManager.getAreaRange().setY_end(areaManager.getAreaRange().getY_end() - coldims);

                    for (int i = 0; i < coldims; i++) {
                        if (areaManager.getData().getDataSheet().getMaxRowCount() > 0) {
                            areaManager.getData().getDataSheet().delRow(0);
                        }
                    }

                    cellArea.setRc(cellArea.getRc() - coldims);

                }
            }
        }

        // Built from the Y_end already reduced above, in descending order. Example: Y_end now 4
        // and coldims 2 give [6, 5].
        List<Integer> rowIndexes = new ArrayList<>(coldims);
        if (canDeleteRow) {

            for (int i = coldims; i > 0; i--) {
                rowIndexes.add(i + areaManager.getAreaRange().getY_end());
            }
            if (!this.rebuildWithPreviewData){
                getspreadContainer().deleteRowCol(rowIndexes, null);
            }


            // 更新下方区域的坐标（删除行）
            List<MultiAreaManager> bottomAreas = autoFloatHelper.getListOfBottomAreas(areaManager);
            if (bottomAreas != null) {
                for (MultiAreaManager m : bottomAreas) {
                    m.getAreaRange().setY_start(m.getAreaRange().getY_start() - rowIndexes.size());
                    m.getAreaRange().setY_end(m.getAreaRange().getY_end() - rowIndexes.size());
                }
            }

        }


        // Built the same way from the reduced X_end; both lists stay empty when deletion is not
        // allowed, so the formula update below then changes nothing for that direction.
        List<Integer> colIndexes = new ArrayList<>(16);
        if (canDeleteCol) {
            for (int i = rowdims; i > 0; i--) {
                colIndexes.add(i + areaManager.getAreaRange().getX_end());
            }
            if (!this.rebuildWithPreviewData){
                getspreadContainer().deleteRowCol(null, colIndexes);
            }


            // 更新右方区域的坐标 （删除列）
            List<MultiAreaManager> rightAreas = autoFloatHelper.getListOfRightAreas(areaManager);
            if (rightAreas != null) {
                for (MultiAreaManager m : rightAreas) {
                    m.getAreaRange().setX_start(m.getAreaRange().getX_start() - colIndexes.size());
                    m.getAreaRange().setX_end(m.getAreaRange().getX_end() - colIndexes.size());
                }
            }
        }

        // 更新公用公式
        TemplateFormulaUtil.getInstance().updateFormulaMap(this.getSpreadManager().getFormulaMap(), rowIndexes, colIndexes);

        return newDataPoint;
    }

    /**
     * 锁定方案单元格
     */
    @Override
    protected void resolveSpreadLock() {
        // 报表POI版本暂时不需要解析锁定的单元格
    }

    /**
     * Adds nothing beyond the parent's post-style handling.
     */
    @Override
    protected void afterResolveStyles() {
        super.afterResolveStyles();

    }

    /**
     * 首次打开页面，刷新数据,
     * 刷新最大500000行
     */
    @Override
    protected void firstRefreshData() {
        // Exports that only need the layout stop here, before any OLAP query.
        if (!this.isRefreshData) {
            return;
        }
        try {
            // 刷新数据
            OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(), this.getspreadContainer(), this.getModelCacheHelper());
            olapQuerySync.setProcessId(getTaskProcessId());
            olapQuerySync.setProcessType(getProcessType());
            //设置当前组织
            Member orgMember = this.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(this.getCurrentEntityViewId()), this.getCurrentEntityNumber());
            if (orgMember != null) {
                olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
                this.setCurrentEntityLongNumber(orgMember.getLongNumber());
            }
            // 首次打开，统一成员位置
            List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
            sortFloatRows(floatRows);

            //清空上次的刷新行数
            removeRefreshRows();

            // Batched mode walks row windows [0,10000), [10000,20000) and so on up to 500000,
            // always over columns 0 to 50; the other mode covers all rows in one window.
            if (this.isBatchRefreshRows()) {
                for (int i = 0; i < MAX_REFRESH_ROWS; i += batchRowSize) {
                    refreshCellData(false, new OlapQuerySync.ViewArea(i, i + batchRowSize, 0, 50), false, floatRows);
                }
            } else {
                refreshCellData(false, new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), false, floatRows);
            }
        } catch (Exception exception) {
            log.error("POIFixReportProcess firstRefreshData:");
            log.error(exception);
            throw new KDBizException(ResManager.loadResFormat("模板【%1】导出数据超出最大值，请按模板分批导出。",
                    "POIFixReportProcess_01", "epm-eb-formplugin",this.getTemplateModel().getTemplateBaseInfo().getName()));
        }

    }

    /**
     * 更新浮动点内容
     *
     * @param viewArea
     */
    @Override
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {

        if (!this.isRefreshData) {
            return;
        }
        // Nothing to expand when the template has no float areas or no float rows were found.
        if (!this.getSpreadManager().isHasFloat()) {
            return;
        }
        if (floatRows == null || floatRows.isEmpty()) {
            return;
        }

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), this.getSpreadManager(), getspreadContainer());
        autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
        // The window height caps the float expansion. Example: ViewArea(0, 500000, …) allows
        // 500000 rows.
        int rows = viewArea.getEndrow() - viewArea.getStartrow();
        autoFloatHelper.autoFloatByMember(floatRows, rows, true);
        // 缓存操作
        cacheSpreadManager();
    }

    @Override
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData, List<FloatRows> floatRows){

        if (!this.isRefreshData) {
            return;
        }
        // Without a window or any area range there is nothing to refresh.
        if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }

        // Floats are expanded first, so the dimension members collected next already include the
        // expanded rows.
        refreshFloatMembers(viewArea, floatRows);

        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);

        // An empty member map means no cells need data, so the query is skipped.
        if (allDimMems == null || allDimMems.size() <= 0) {
            return;
        }
        OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(), this.getspreadContainer(),getView().getPageId(),
                viewArea, this.getRefreshedRows(), allDimMems, this.getModelCacheHelper());
        // The report id comes from the page cache key current_report_id.
        olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        Set<Long> bizRuleSet = this.getBizRules();
        if (bizRuleSet != null && bizRuleSet.size() > 0) {
            olapQuerySync.setBizRules(bizRuleSet);
        }
        olapQuerySync.setIsRuleExecution(isRuleExecution());
        // Marks the query as an export run.
        olapQuerySync.setExport(true);
        Counter counter = new Counter();
        // The counter is filled while data is read and then passed to refreshFixCellData, which
        // writes the values into the fixed cells.
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        olapQuerySync.refreshFixCellData(datas, counter);

        // The spread manager is written back to the page cache after each window, so
        // getSpreadManager can restore it later from its JSON.
        cacheSpreadManager();
    }

    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {

        // Casting to FixSpreadManager throws ClassCastException if another manager type is cached.
        FixSpreadManager spreadManager=(FixSpreadManager)this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();

        List<ECell> eCells = new LinkedList<>();

        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // Only areas that float downward (floatonWhere 0) get header text; all others are
            // skipped.
            if (multiAreaManager.getFloatonWhere() != 0) {
                // 目前只处理向下浮动的行列维度
                continue;
            }
            MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
            int rowStart = valueArea.getRow_start();
            int colStart = valueArea.getCol_start();


            // 构建固定行列维度
            List<String> rowDims = multiAreaManager.getRowpartitionDims();
            List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();

            // Maps each row dimension to its column offset inside the header, with property
            // columns counted in.
            Map<String, Integer> rowDimIndex = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowpartitionDims(), multiAreaManager.getDimPropertys());
            int index = 0;
            for (String rowDim : rowDims) {
                String dimNumber = rowDim;
                int colPos = rowDimIndex.get(dimNumber);
                index = 0;
                // Each entry is one header row; a null entry still advances index so later rows
                // keep their positions.
                for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
                    if (oneRowDimMembers == null) {
                        index++;
                        continue;
                    }
                    CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                    if (cellDimMember != null) {
                        String memNumber = cellDimMember.getDimMemberNumber();
                        ECell c =new ECell();
                        // Position is the value-area start plus the row index and the dimension's
                        // column offset.
                        c.setRowAndCol(rowStart + index, colStart + colPos);
                        Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                        // Template export writes the number and name joined by '@', and only when
                        // the member is found in the cache.
                        if(this.exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
                            if (member != null) {
                                c.setValue(memNumber + "@" + member.getName());
                            }
                        }else {
                            // Number display writes the raw number even when the member is
                            // unknown; every other mode leaves the value unset for an unknown
                            // member, but the cell is still added.
                            if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                                c.setValue(memNumber);
                            } else {
                                if (member != null) {
                                    // A blank simple name falls back to the full name.
                                    String simpleName = StringUtils.isBlank(member.getSimpleName()) ? member.getName()
                                            : member.getSimpleName();
                                    if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == memberDisplayType) {
                                        c.setValue(member.getName() + ":" + cellDimMember.getDimMemberNumber());
                                    } else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == memberDisplayType) {
                                        c.setValue(simpleName + ":" + cellDimMember.getDimMemberNumber());
                                    } else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == memberDisplayType) {
                                        c.setValue(simpleName);
                                    } else {
                                        c.setValue(member.getName());
                                    }
                                }
                            }
                        }
                        eCells.add(c);
                    }
                    index++;
                }
            }
        }

        // All header cells are sent in one container update, and only when at least one was built.
        if ( eCells.size() > 0 ) {
            getspreadContainer().updateCellValue2(eCells);
        }

    }

    /**
     * 获取模板缓存，如果没有则返回空的模板缓存
     *
     * @return
     *
     */
    @Override
    public IEbSpreadManager getSpreadManager() {
        // The in-memory manager takes priority; otherwise it is rebuilt from the page cache JSON,
        // but only when that text contains areaManager. It can still return null.
        if (this.ebSpreadManager != null) {
            return ebSpreadManager;
        }

        String serial = getPageCache().get("spread_mananger_cache_key");
        if (StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
            this.ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
        }
        return this.ebSpreadManager;
    }

    /**
     * 缓存数据模型
     */
    @Override
    public void cacheSpreadManager() {
        // A null manager stores null under the key, so a later getSpreadManager finds nothing to
        // restore.
        getPageCache().put("spread_mananger_cache_key",
                this.ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(this.ebSpreadManager));

    }

    /**
     * 调用保存
     *
     */
    @Override
    public boolean beginSaveReportData() {

        // Collects each page-view dimension key with its selected member number and passes the map
        // to doSaveReportData, whose result is returned.
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        Map<String, String> pageViewMemberMap = new HashMap<String, String>(16);
        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }

        return doSaveReportData(pageViewMemberMap);

    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    public void setBatchRefreshRows(boolean batchRefreshRows) {
        this.batchRefreshRows = batchRefreshRows;
    }

    public int getBatchRowSize() {
        return batchRowSize;
    }

    public void setBatchRowSize(int batchRowSize) {
        this.batchRowSize = batchRowSize;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        // Lazily created from the workbook and names; later changes to them do not affect a
        // container that already exists.
        if (this.spreadContainer == null) {
            this.spreadContainer = new POISpreadContainer(workbook, fileName,sheetName);
        }
        return this.spreadContainer;

    }

    /**
     * 选择浮动成员范围
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds) {
        // Instead of opening a selector, the F7 result is stored in the container's operate map
        // under backFloatF7Scopes; the field is cast to POISpreadContainer directly. The method
        // returns false.
        getF7Result(dimNumber, f7Param);
        ((POISpreadContainer) spreadContainer).getOperateMaps().put("backFloatF7Scopes", getF7Result(dimNumber, f7Param));
        return false;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        // After the parent handles the update, setSetValueNull is set to false on the event.
        cellValueEvent.setSetValueNull(false);
    }
}
