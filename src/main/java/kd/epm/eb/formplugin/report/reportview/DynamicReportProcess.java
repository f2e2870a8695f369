package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * A dynamic report: the rows and columns are the cross products of the template's row and column
 * partitions, laid out by the spread manager, and the values are queried for the whole sheet.
 */
public class DynamicReportProcess extends AbstractReportPlugin {

    private static final String TEMPLATE_MODEL_CACHE_KEY = "dynamic_template_model";

    private static final String DATA_UNIT_CACHE_KEY = "dataunit";

    private static final String MEMBER_DISPLAY_TYPE_CACHE_KEY = "memberDisplayType";

    /** How the members are shown for each display item of the page. */
    private static final Map<String, MemberDisplayTypeEnum> DISPLAY_ITEMS = Map.of("show_dimname", MemberDisplayTypeEnum.NAME,
            "show_dimnumber", MemberDisplayTypeEnum.NUMBER, "show_dimnamenumber", MemberDisplayTypeEnum.NAMEANDNUMBER,
            "btn_showsimname", MemberDisplayTypeEnum.SIMPLENAME, "btn_showsimnamenum", MemberDisplayTypeEnum.SIMNAMENUMBER);

    private static final String DEFAULT_DIM_MEMBER_CACHE_KEY = "defaultDimMember";

    private static final String SPREAD_KEY = "report";

    private ITemplateModel templateModel;

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    /** Whether the members' permissions are checked; the spread manager's own setting when null. */
    private Boolean needCheckPerm;

    public DynamicReportProcess() {
        super();
    }

    public DynamicReportProcess(IFormPlugin parentPlugin) {
        super();
        this.parentPlugin = parentPlugin;
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** The template model set on this plug-in, else the one kept in the page cache. */
    @Override
    public ITemplateModel getTemplateModel() {
        if (templateModel == null && getView() != null) {
            templateModel = FixtemplateSerializerUtil.read(getPageCache().get(TEMPLATE_MODEL_CACHE_KEY));
        }
        return templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
        if (getView() != null) {
            getPageCache().put(TEMPLATE_MODEL_CACHE_KEY, templateModel == null ? null : FixtemplateSerializerUtil.toJson(templateModel));
        }
    }

    @Override
    public Map<String, Long> getDefaultDimMember() {
        Map<String, Long> defaultDimMember = ObjectSerialUtil.deSerializedBytes(getPageCache().get(DEFAULT_DIM_MEMBER_CACHE_KEY));
        return defaultDimMember == null ? new HashMap<>(16) : defaultDimMember;
    }

    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        getPageCache().put(DEFAULT_DIM_MEMBER_CACHE_KEY, defaultDimMember == null ? null : ObjectSerialUtil.toByteSerialized(new HashMap<>(defaultDimMember)));
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter == null ? new HashMap<>(16) : extraQfilter;
    }

    /** The data unit chosen on the page, else the template's. */
    @Override
    protected String getDataUnit() {
        String dataUnit = getPageCache().get(DATA_UNIT_CACHE_KEY);
        if (StringUtils.isEmpty(dataUnit) && getTemplateModel() != null && getTemplateModel().getTemplateBaseInfo() != null) {
            dataUnit = getTemplateModel().getTemplateBaseInfo().getDataunit();
        }
        return dataUnit;
    }

    /**
     * Shows the report in another data unit (its exponent, or the item key btn_unitN): the unit is
     * kept and the sheet is built again.
     */
    public void dataUnitChange(String dataUnit) {
        getPageCache().put(DATA_UNIT_CACHE_KEY, dataUnit.replace("btn_unit", ""));
        refreshSpread();
    }

    /** The data unit items (btn_unitN) and the member display items that the page passes on. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().startsWith("btn_unit")) {
            dataUnitChange(evt.getItemKey());
        } else if (DISPLAY_ITEMS.containsKey(evt.getItemKey())) {
            getPageCache().put(MEMBER_DISPLAY_TYPE_CACHE_KEY, String.valueOf(DISPLAY_ITEMS.get(evt.getItemKey()).getIndex()));
            refreshSpread();
        }
    }

    /**
     * The sheet is queried in the data unit chosen on the page, kept with the template for the later
     * requests; before a template is set, the choices stay in the page cache for the first refresh.
     */
    @Override
    public void refreshSpread() {
        ITemplateModel model = getTemplateModel();
        if (model == null) {
            return;
        }
        if (model.getTemplateBaseInfo() != null) {
            model.getTemplateBaseInfo().setDataunit(getDataUnit());
            setTemplateModel(model);
        }
        super.refreshSpread();
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    /** Fits the width of every column of the sheet to its content, or only of the header columns before the values. */
    public void autoFitCols(boolean allCols) {
        if (getSpreadManager() == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        int count = allCols ? sheet.getMaxColumnCount() : sheet.getValueAreaColStart();
        List<Integer> cols = new ArrayList<>();
        for (int col = 0; col < count; col++) {
            cols.add(col);
        }
        if (!cols.isEmpty()) {
            getspreadContainer().setColsAutoFit(cols);
        }
    }

    public int getMemberDisplayType() {
        String type = getPageCache().get(MEMBER_DISPLAY_TYPE_CACHE_KEY);
        return StringUtils.isEmpty(type) ? MemberDisplayTypeEnum.NAME.getIndex() : Integer.parseInt(type);
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return new ArrayList<>();
    }

    @Override
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return new ArrayList<>();
    }

    /** The metric column the spread manager marked, if any. */
    @Override
    protected List<Integer> getHideMetricColIndex() {
        List<Integer> cols = new ArrayList<>();
        if (getSpreadManager() != null && getSpreadManager().getMetricColIndex() != null) {
            cols.add(getSpreadManager().getMetricColIndex());
        }
        return cols;
    }

    /** The metric row the spread manager marked, if any. */
    @Override
    protected List<Integer> getHideMetricRowIndex() {
        List<Integer> rows = new ArrayList<>();
        if (getSpreadManager() != null && getSpreadManager().getMetricRowIndex() != null) {
            rows.add(getSpreadManager().getMetricRowIndex());
        }
        return rows;
    }

    /** Builds the spread manager, whose sheet holds the member headers of every row and column. */
    @Override
    protected void initSpreadManager() {
        ITemplateModel model = getTemplateModel();
        EbSpreadManager spreadManager = new EbSpreadManager();
        String sheetName = model.getTemplateBaseInfo() == null || model.getTemplateBaseInfo().getNumber() == null
                ? "Sheet1" : model.getTemplateBaseInfo().getNumber();
        spreadManager.setEbook(new EBook(new String[]{sheetName}));
        spreadManager.setProcessId(getTaskProcessId());
        spreadManager.setReportProcessId(getProcessId());
        spreadManager.setProcessType(getProcessType());
        spreadManager.setIsPreview(getIsPreview());
        if (needCheckPerm != null) {
            spreadManager.setNeedCheckPerm(needCheckPerm);
        }
        spreadManager.buildReportManager(model);
        setEbSpreadManager(spreadManager);
    }

    /** The spread manager laid the sheet out already; the headers show in the page's member display. */
    @Override
    protected void rebuildSpreadReportView() {
        buildSpreadRowColDimension(getMemberDisplayType(), null);
    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new PageViewDimNoLeafController());
        spreadLockControls.add(new NoLeafCellLockController());
        spreadLockControls.add(new DataLockCellLockController());
        spreadLockControls.add(new ActualChangesLeafCellLockController());
        spreadLockControls.add(new ApproveNeedLockCellController(String.valueOf(getProcessId()), getView()));
    }

    @Override
    protected SpreadLockContext getSpreadContext() {
        SpreadLockContext context = new SpreadLockContext(getSpreadManager(), getTemplateModel());
        context.setProcessId(getTaskProcessId());
        context.setProcessType(getProcessType());
        return context;
    }

    @Override
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        spreadStyleControls.add(new SheetMetricDimStyleController());
    }

    @Override
    protected void firstRefreshData() {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        removeRefreshRows();
        refreshCellData(false, new OlapQuerySync.ViewArea(0, sheet.getRealMaxRows(), 0, sheet.getRealMaxCols()), false);
    }

    /** Queries the values of the member combinations in the view area and writes them into the cells. */
    @Override
    protected void refreshCellData(boolean needPageLock, OlapQuerySync.ViewArea viewArea, boolean querylastdata) {
        if (viewArea == null || getTemplateModel() == null || getSpreadManager() == null) {
            return;
        }
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getView().getPageId(),
                viewArea, getRefreshedRows(), allDimMems, getModelCacheHelper());
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        olapQuerySync.setIsRuleExecution(isRuleExecution());
        olapQuerySync.refreshCellData();
        cacheRefreshRows(viewArea);
        cacheSpreadManager();
        if (isHideEmptyRowsOn()) {
            hideShowEmptyRows(false);
        }
        if (isHideEmptyColsOn()) {
            hideShowEmptyCols(false);
        }
    }

    /** The members of the page dimensions and of the rows and columns in the view area, by dimension. */
    @Override
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        IEbSpreadManager manager = getSpreadManager();
        Map<String, Set<CellDimMember>> members = new LinkedHashMap<>();
        for (Map.Entry<String, PageViewDimMember> entry : manager.getPageViewDims().entrySet()) {
            members.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>())
                    .add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
        }
        collectMembers(members, manager.getRowpartitionDims(), manager.getRowpartitionDimMems(), viewArea.getStartrow(), viewArea.getEndrow());
        collectMembers(members, manager.getColpartitionDims(), manager.getColpartitionDimMems(), viewArea.getStartcol(), viewArea.getEndcol());
        return members;
    }

    private static void collectMembers(Map<String, Set<CellDimMember>> members, List<String> dims, List<List<CellDimMember>> lines, int start, int end) {
        for (int i = Math.max(start, 0); i <= end && i < lines.size(); i++) {
            List<CellDimMember> line = lines.get(i);
            for (int d = 0; line != null && d < line.size() && d < dims.size(); d++) {
                if (line.get(d) != null && StringUtils.isNotEmpty(line.get(d).getDimMemberNumber())) {
                    members.computeIfAbsent(dims.get(d), k -> new LinkedHashSet<>()).add(line.get(d));
                }
            }
        }
    }

    /** Shows or hides the rows of the value area that hold no value; before the sheet is built, the choice is kept for it. */
    @Override
    public void hideShowEmptyRows(boolean isVisible) {
        getPageCache().put("isEmptyrowsVisible", String.valueOf(isVisible));
        if (getSpreadManager() == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        List<Integer> rows = new ArrayList<>();
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            if (isEmptyLine(sheet, row, true)) {
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            getspreadContainer().setRowsVisible(rows, isVisible);
        }
    }

    /** Shows or hides the columns of the value area that hold no value; before the sheet is built, the choice is kept for it. */
    @Override
    public void hideShowEmptyCols(boolean isVisible) {
        getPageCache().put("isEmptycolsVisible", String.valueOf(isVisible));
        if (getSpreadManager() == null) {
            return;
        }
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        List<Integer> cols = new ArrayList<>();
        for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
            if (isEmptyLine(sheet, col, false)) {
                cols.add(col);
            }
        }
        if (!cols.isEmpty()) {
            getspreadContainer().setColumnsVisible(cols, isVisible);
        }
    }

    /** The members of a value cell: the page members, its row's and its column's; none for a header cell. */
    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (row < sheet.getValueAreaRowStart() || col < sheet.getValueAreaColStart()) {
            return new LinkedHashMap<>(16);
        }
        return new SpreadJsAction(this, getSpreadKey()).getMemberMapByCell(row, col, getSpreadManager());
    }

    /** The members of the cell whose computation is shown. */
    @Override
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        return getMemberMapByCell(point.y, point.x);
    }

    /** The members of the first selected cell. */
    @Override
    public Map<String, String> getMemberMapByCell(String range) {
        SpreadSelector selector = getSpreadSelector();
        return selector == null ? new LinkedHashMap<>(16) : getMemberMapByCell(selector.getStartRow(), selector.getStartCol());
    }

    /** A number entered in a value cell is kept per members key until the report is saved. */
    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        ECell cell = cellValueEvent.getCell();
        if (cell != null && checkDataIsDouble(cellValueEvent)) {
            cacheUpdateMembersKey(cell.getRow(), cell.getCol(), cellValueEvent.getOldValue(), cellValueEvent.getNewValue());
        }
    }

    /** Saves the values entered since the last save into the cube. */
    @Override
    public boolean beginSaveReportData() {
        return saveChangedCells();
    }

    private static boolean isEmptyLine(ISheet sheet, int index, boolean isRow) {
        int start = isRow ? sheet.getValueAreaColStart() : sheet.getValueAreaRowStart();
        int end = isRow ? sheet.getRealMaxCols() : sheet.getRealMaxRows();
        for (int i = start; i < end; i++) {
            ECell cell = isRow ? sheet.getECell(index, i) : sheet.getECell(i, index);
            if (cell.getValue() != null && StringUtils.isNotEmpty(String.valueOf(cell.getValue()))) {
                return false;
            }
        }
        return true;
    }
}
