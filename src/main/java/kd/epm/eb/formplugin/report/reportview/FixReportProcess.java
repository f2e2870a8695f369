package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

/**
 * The report plug-in of a fixed (multi-area) template. Its spread manager holds one area manager
 * for each area; the member cells of every area are laid out on sheet 0 at the area's place, the
 * cube values are queried per area, float rows are expanded from the members that have values,
 * and the fixed-area lock and style rules run on it.
 */
public class FixReportProcess extends AbstractReportPlugin {

    private static final String TEMPLATE_MODEL_CACHE_KEY = "fix_template_model";

    private static final String DATA_UNIT_CACHE_KEY = "dataunit";

    private static final String MEMBER_DISPLAY_TYPE_CACHE_KEY = "memberDisplayType";

    private static final String FLOAT_F7_CALLBACK = "floatF7";

    private static final String SPREAD_KEY = "report";

    private static final String DEFAULT_DIM_MEMBER_CACHE_KEY = "defaultDimMember";

    private ITemplateModel templateModel;

    private boolean batchRefreshRows = false;

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    public FixReportProcess() {
        super();
    }

    public FixReportProcess(IFormPlugin parentPlugin) {
        super();
        this.parentPlugin = parentPlugin;
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * The template model set on this plug-in, else the one kept in the page cache.
     */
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

    /**
     * The members the page dimensions open with (dimension number -> member id), kept in the page
     * cache where a page dimension change also puts them.
     */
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

    /**
     * The data unit chosen on the page, else the template's.
     */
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

    /**
     * The data unit items (btn_unitN) that the page passes on.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().startsWith("btn_unit")) {
            dataUnitChange(evt.getItemKey());
        }
    }

    /**
     * The sheet is queried in the data unit chosen on the page, kept with the template for the
     * later requests.
     */
    @Override
    public void refreshSpread() {
        ITemplateModel model = getTemplateModel();
        if (model != null && model.getTemplateBaseInfo() != null) {
            model.getTemplateBaseInfo().setDataunit(getDataUnit());
            setTemplateModel(model);
        }
        super.refreshSpread();
    }

    public int getMemberDisplayType() {
        String type = getPageCache().get(MEMBER_DISPLAY_TYPE_CACHE_KEY);
        return StringUtils.isEmpty(type) ? MemberDisplayTypeEnum.NAME.getIndex() : Integer.parseInt(type);
    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return new ArrayList<>();
    }

    @Override
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return new ArrayList<>();
    }

    /**
     * A fixed template has no metric row or column to hide.
     */
    @Override
    protected List<Integer> getHideMetricColIndex() {
        return new ArrayList<>();
    }

    @Override
    protected List<Integer> getHideMetricRowIndex() {
        return new ArrayList<>();
    }

    /**
     * Builds a fixed spread manager for the template and the process the report is opened for.
     */
    @Override
    protected void initSpreadManager() {
        ITemplateModel model = getTemplateModel();
        FixSpreadManager spreadManager = new FixSpreadManager();
        String sheetName = model.getTemplateBaseInfo() == null || model.getTemplateBaseInfo().getNumber() == null
                ? "Sheet1" : model.getTemplateBaseInfo().getNumber();
        spreadManager.setEbook(new EBook(new String[]{sheetName}));
        spreadManager.setProcessId(getTaskProcessId());
        spreadManager.setReportProcessId(getProcessId());
        spreadManager.setProcessType(getProcessType());
        spreadManager.setIsPreview(getIsPreview());
        if (model.getTemplateBaseInfo() != null) {
            spreadManager.setVarFlagStr(model.getTemplateBaseInfo().getVarBase());
        }
        spreadManager.buildReportManager(model);
        setEbSpreadManager(spreadManager);
    }

    /**
     * Lays the template's cells of every area (its member headers) out on sheet 0 from the
     * area's first cell, and puts the value area at the first data cell of the areas.
     */
    @Override
    protected void rebuildSpreadReportView() {
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        sheet.setStyleCell(true);
        for (IMultiAreaSetting setting : getTemplateModel().getAreaRanges()) {
            if (setting.getAreaSheet() == null) {
                continue;
            }
            CellArea area = new CellArea(setting.getAreaRange());
            setting.getAreaSheet().iteratorECells(cell -> {
                ECell target = sheet.getECell(area.getR() + cell.getRow(), area.getC() + cell.getCol());
                target.setValue(cell.getValue());
                if (cell.getUserObject() != null) {
                    cell.getUserObject().forEach(target::setUserObject);
                }
                target.setFloatCell(cell.isFloatCell());
            });
        }
        int valueRowStart = Integer.MAX_VALUE;
        int valueColStart = Integer.MAX_VALUE;
        for (MultiAreaManager areaManager : spreadManager.getMultiAreaManager()) {
            MultiAreaManager.ValueArea start = areaManager.getValueAreaStart();
            valueRowStart = Math.min(valueRowStart, start.getData_row_start());
            valueColStart = Math.min(valueColStart, start.getData_col_start());
        }
        sheet.setValueAreaRowStart(valueRowStart == Integer.MAX_VALUE ? 0 : valueRowStart);
        sheet.setValueAreaColStart(valueColStart == Integer.MAX_VALUE ? 0 : valueColStart);
    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new DimRelationLockController(getView()));
        spreadLockControls.add(new FixPageViewDimNoLeafController());
        spreadLockControls.add(new FixNoLeafCellLockController());
        spreadLockControls.add(new FixDataLockCellLockController());
        spreadLockControls.add(new FixActualChangesLeafCellLockController());
        spreadLockControls.add(new FixApproveNeedLockCellController(String.valueOf(getProcessId()), getView()));
    }

    /**
     * The fixed-area lock rules run through controlfix, on the areas of the spread manager, until
     * one asks to stop; the locked ranges are sent to the spread.
     */
    @Override
    protected void resolveSpreadLock() {
        if (getSpreadManager() == null) {
            return;
        }
        List<ISpreadLockControl> controls = new ArrayList<>();
        resolveSpreadLockController(controls);
        FixSpreadLockContext fixContext = new FixSpreadLockContext(getSpreadManager(), getTemplateModel());
        fixContext.setProcessId(getTaskProcessId());
        fixContext.setProcessType(getProcessType());
        for (ISpreadLockControl control : controls) {
            control.controlfix(fixContext);
            if (fixContext.isStopcommand()) {
                break;
            }
        }
        if (fixContext.getAreasStyles() != null && !fixContext.getAreasStyles().isEmpty()) {
            getspreadContainer().setCellStyle(fixContext.getAreasStyles());
        }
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
        spreadStyleControls.add(new FixSheetMetricDimStyleController());
        spreadStyleControls.add(new FixEnumMetricCellController());
    }

    /**
     * The fixed-area style rules run through controlFix; the styles of their ranges are sent to
     * the spread.
     */
    @Override
    public void setCellStyles() {
        List<ISpreadStyleControl> controls = new ArrayList<>();
        resolveSpreadStyleController(controls);
        FixSpreadStyleControlContext context = new FixSpreadStyleControlContext(getSpreadManager(), getTemplateModel());
        controls.forEach(control -> control.controlFix(context));
        if (!context.getAreasStyles().isEmpty()) {
            getspreadContainer().setCellStyle(context.getAreasStyles());
        }
    }

    /**
     * The first query after the sheet is built: float rows first, then the values of the whole
     * sheet.
     */
    @Override
    protected void firstRefreshData() {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getModelCacheHelper());
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
        sortFloatRows(floatRows);
        removeRefreshRows();
        // the float members may take rows below the template's float rows
        int rows = sheet.getRealMaxRows();
        for (FloatRows area : floatRows == null ? Collections.<FloatRows>emptyList() : floatRows) {
            rows += area.getFloatRows().size();
        }
        refreshCellData(false, new OlapQuerySync.ViewArea(0, rows, 0, sheet.getRealMaxCols()), false, floatRows);
    }

    @Override
    protected void refreshCellData(boolean needPageLock, OlapQuerySync.ViewArea viewArea, boolean querylastdata) {
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getModelCacheHelper());
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        refreshCellData(needPageLock, viewArea, querylastdata, olapQuerySync.onlyQueryFloatMembers());
    }

    /**
     * Expands the float rows, then queries the values of every member combination in the view
     * area and writes them into the cells.
     */
    protected void refreshCellData(boolean isSave, OlapQuerySync.ViewArea viewArea, boolean needSyncRefreshData, List<FloatRows> floatRows) {
        if (viewArea == null || getTemplateModel() == null || getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }
        refreshFloatMembers(viewArea, floatRows);
        Map<String, Set<CellDimMember>> allDimMems = getAllDimensionMembers(viewArea);
        if (allDimMems == null || allDimMems.isEmpty()) {
            return;
        }
        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getView().getPageId(),
                viewArea, getRefreshedRows(), allDimMems, getModelCacheHelper());
        olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        if (getBizRules() != null && !getBizRules().isEmpty()) {
            olapQuerySync.setBizRules(getBizRules());
        }
        olapQuerySync.setIsRuleExecution(isRuleExecution());
        Counter counter = new Counter();
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        olapQuerySync.refreshFixCellData(datas, counter);
        cacheRefreshRows(viewArea);
        cacheSpreadManager();
    }

    /**
     * Writes the float members that have values into the float rows of their areas.
     */
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        if (!getSpreadManager().isHasFloat() || floatRows == null || floatRows.isEmpty()) {
            return;
        }
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer());
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        autoFloatHelper.autoFloatByMember(floatRows, viewArea.getEndrow() - viewArea.getStartrow(), false);
        cacheSpreadManager();
    }

    /**
     * Float rows in the order of their areas' sequence.
     */
    protected void sortFloatRows(List<FloatRows> floatRows) {
        if (floatRows != null) {
            floatRows.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        }
    }

    /**
     * The members of every page dimension and of every row and column of the areas in the view,
     * by dimension; each row or column member carries its area as partition.
     */
    @Override
    public Map<String, Set<CellDimMember>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        Map<String, Set<CellDimMember>> members = new LinkedHashMap<>();
        for (Map.Entry<String, PageViewDimMember> entry : getSpreadManager().getPageViewDims().entrySet()) {
            members.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>())
                    .add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
        }
        for (MultiAreaManager areaManager : getSpreadManager().getMultiAreaManager()) {
            collectPartitionMembers(members, areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), areaManager.getAreaIndex());
            collectPartitionMembers(members, areaManager.getColpartitionDims(), areaManager.getColpartitionDimMems(), areaManager.getAreaIndex());
        }
        return members;
    }

    private static void collectPartitionMembers(Map<String, Set<CellDimMember>> members, List<String> dims, List<List<CellDimMember>> lines, String areaIndex) {
        for (List<CellDimMember> line : lines) {
            if (line == null) {
                continue;
            }
            for (int i = 0; i < line.size() && i < dims.size(); i++) {
                CellDimMember member = line.get(i);
                if (member == null || member.isProperty() || StringUtils.isEmpty(member.getDimMemberNumber())) {
                    continue;
                }
                member.setPartition(areaIndex);
                members.computeIfAbsent(dims.get(i), k -> new LinkedHashSet<>()).add(member);
            }
        }
    }

    /**
     * Sends the sheet, then applies each area's row/column header deletion.
     */
    @Override
    protected void invokeSpreadJson() {
        super.invokeSpreadJson();
        invokeDeleteRowCol();
    }

    /**
     * Runs deleteRowColDimArea on every area, from the start of its data.
     */
    protected void invokeDeleteRowCol() {
        List<MultiAreaManager> areaManagers = getSpreadManager().getMultiAreaManager();
        List<IMultiAreaSetting> settings = getTemplateModel().getAreaRanges();
        for (int i = 0; i < areaManagers.size() && i < settings.size(); i++) {
            MultiAreaManager areaManager = areaManagers.get(i);
            MultiAreaManager.ValueArea start = areaManager.getValueAreaStart();
            Point dataPoint = new Point(start.getData_col_start(), start.getData_row_start());
            deleteRowColDimArea(areaManager, settings.get(i), dataPoint, areaManager.getDimPropertys(), false, false);
        }
    }

    /**
     * On the page the header rows and columns of an area stay; asked to, they are hidden. The
     * data start does not move.
     */
    protected Point deleteRowColDimArea(MultiAreaManager areaManager, IMultiAreaSetting areaSetting, Point dataPoint,
                                        Map<String, List<PropertyObj>> propertyMap, boolean deleteRow, boolean deleteCol) {
        int rowdims = areaSetting.getRowdims().size() + DimPropertyHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
        int coldims = areaSetting.getColdims().size() + DimPropertyHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
        if (deleteCol && rowdims > 0) {
            List<Integer> cols = new ArrayList<>();
            for (int i = 0; i < rowdims; i++) {
                cols.add(dataPoint.x - rowdims + i);
            }
            getspreadContainer().setColumnsVisible(cols, false);
        }
        if (deleteRow && coldims > 0) {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < coldims; i++) {
                rows.add(dataPoint.y - coldims + i);
            }
            getspreadContainer().setRowsVisible(rows, false);
        }
        return dataPoint;
    }

    /**
     * Values entered on a fixed report are posted through the fixed-area action.
     */
    @Override
    protected Object getSpreadDataModelService() {
        return new FixSpreadJsAction(this, getSpreadKey());
    }

    /**
     * The members of a sheet cell, by dimension: the page members, the area's fixed members and
     * the members of the cell's row and column in its area; empty outside every area.
     */
    @Override
    public Map<String, String> getMemberMapByCell(int row, int col) {
        Map<String, String> members = new LinkedHashMap<>(16);
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null) {
            return members;
        }
        getSpreadManager().getPageViewDims().forEach((dim, member) -> members.put(dim, member.getNumber()));
        MultiAreaManager area = areaInfo.getMultiAreaManager();
        area.getAreaPageViewDims().forEach((dim, member) -> members.put(dim, member.getNumber()));
        area.getRowpartitionDimMemsByRow(areaInfo.getRelativerow()).forEach((dim, member) -> {
            if (member != null) {
                members.put(dim, member.getDimMemberNumber());
            }
        });
        Map<String, CellDimMember> colMembers = area.getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        // a row member's cell, left of the value columns, has no column members
        if (colMembers != null) {
            colMembers.forEach((dim, member) -> {
                if (member != null) {
                    members.put(dim, member.getDimMemberNumber());
                }
            });
        }
        return members;
    }

    /**
     * The members of the cell at the point (x column, y row).
     */
    @Override
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        return getMemberMapByCell(point.y, point.x);
    }

    /**
     * Shows (or hides) the attachment tag, and the note as comment, on the cells whose members
     * key is the given one; returns how many cells carry that key.
     */
    @Override
    public int refreCellTags(String memberskey, String remark, Boolean isShow) {
        List<String> positions = new ArrayList<>();
        for (MultiAreaManager area : getSpreadManager().getMultiAreaManager()) {
            MultiAreaManager.ValueArea start = area.getValueAreaStart();
            for (int row = 0; row < area.getRowpartitionDimMems().size(); row++) {
                for (int col = 0; col < area.getColpartitionDimMems().size(); col++) {
                    Map<String, String> members = getMemberMapByCell(start.getRow_start() + row, start.getCol_start() + col);
                    if (!members.isEmpty() && memberskey.equals(SerializationUtils.toJsonString(AttachmentHelper.sortDimNumByKey(members)))) {
                        positions.add(new SpreadSelector(start.getRow_start() + row, start.getCol_start() + col, 0, 0).getStartPosition());
                    }
                }
            }
        }
        if (!positions.isEmpty()) {
            AttachmentHelper.setTaskCellTagsByRange(positions, Boolean.TRUE.equals(isShow), getspreadContainer());
            Map<String, String> notes = new LinkedHashMap<>();
            positions.forEach(position -> notes.put(position, remark));
            AttachmentHelper.setCellCommonByRange(notes, StringUtils.isNotEmpty(remark), getspreadContainer());
        }
        return positions.size();
    }

    /**
     * The members of the first selected cell.
     */
    @Override
    public Map<String, String> getMemberMapByCell(String range) {
        SpreadSelector selector = getSpreadSelector();
        return selector == null ? new LinkedHashMap<>(16) : getMemberMapByCell(selector.getStartRow(), selector.getStartCol());
    }

    /**
     * Checks an entered value by its metric's data type (number, date, enum; text is free) and
     * keeps the old and new value of a value that passes for the save and the adjustment notes; a
     * value that is refused and cleared is kept as cleared.
     */
    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        AreaInfo areaInfo = cellValueEvent.getAreaInfo();
        if (areaInfo == null) {
            return;
        }
        MultiAreaManager.ValueArea start = areaInfo.getMultiAreaManager().getValueAreaStart();
        int row = start.getRow_start() + areaInfo.getRelativerow();
        int col = start.getCol_start() + areaInfo.getRelativecol();
        String metric = getMemberMapByCell(row, col).get(SysDimensionEnum.Metric.getNumber());
        Member metricMember = metric == null ? null : getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metric);
        String datatype = metricMember == null ? null : metricMember.getDatatype();
        boolean valid;
        if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            valid = checkDataIsDate(cellValueEvent);
        } else if (MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
            valid = cellValueEvent.getNewValue() == null || checkEnumValueIsValid(metric, String.valueOf(cellValueEvent.getNewValue()));
            if (!valid) {
                cellValueEvent.setSetValueNull(true);
            }
        } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype)) {
            valid = true;
        } else {
            valid = checkDataIsDouble(cellValueEvent);
        }
        if (valid || cellValueEvent.isSetValueNull()) {
            cacheUpdateMembersKey(row, col, cellValueEvent.getOldValue(), valid ? cellValueEvent.getNewValue() : null);
        }
    }

    /**
     * Saves the values entered since the last save into the cube (see saveChangedCells).
     */
    @Override
    public boolean beginSaveReportData() {
        return saveChangedCells();
    }

    /**
     * The F7 of a float cell: offers the members of the float entry the cell belongs to.
     */
    public void spreadF7Click(int row, int col) {
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null) {
            return;
        }
        MultiAreaManager areaManager = areaInfo.getMultiAreaManager();
        ECell scopeCell = areaManager.getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (scopeCell == null || !(scopeCell.getUserObject("scope") instanceof IRowColDimensionEntry)) {
            return;
        }
        String dimNumber = ((IRowColDimensionEntry) scopeCell.getUserObject("scope")).getDimension().getNumber();
        Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getTemplateModel().getModelId(), dimension.getId());
        f7Param.setViewId(getSpreadManager().getDimemsionViews().get(dimNumber));
        Set<Long> selectedIds = new HashSet<>();
        ECell cell = areaManager.getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        if (cell != null && cell.getUserObject("id") != null) {
            selectedIds.add(IDUtils.toLong(cell.getUserObject("id")));
        }
        backFloatF7Scopes(dimNumber, f7Param, selectedIds);
    }

    /**
     * Opens the member F7 on the page, limited to the float scopes of the dimension and with the
     * cell's member chosen; the selection comes back to closedCallBack.
     */
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds) {
        f7Param.setSelectRangeIds(NewF7Utils.transMemberNumber(dimNumber, getF7Result(dimNumber, f7Param), getModelCacheHelper()));
        f7Param.setSelectIds(seletedIds);
        NewF7Utils.openF7(getView(), f7Param, NewF7Utils.closeCallBack(this, FLOAT_F7_CALLBACK));
        return true;
    }

    /**
     * The numbers of the members a float F7 of the dimension may offer: the scopes of the float
     * entries of that dimension.
     */
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        Set<String> numbers = new LinkedHashSet<>();
        for (Map.Entry<IRowColDimensionEntry, Set<String>> entry : getSpreadManager().getRowcolentryScopes().entrySet()) {
            if (entry.getKey().isFloat() && dimNumber.equals(entry.getKey().getDimension().getNumber())) {
                numbers.addAll(entry.getValue());
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(numbers));
    }
}
