/*
 * Turns an exported report sheet into a re-importable template with Apache POI.
 * handleExportTemplateWorkbook drives the steps. It shifts all existing content down by one row
 * plus one row per page dimension, and right by one column. It then writes a header block (marker
 * text, template number and name, one row per page dimension) into the freed top rows. For float
 * templates it also writes area and float-range markers into the freed column 0 and lists each
 * float dimension's selectable members on a separate sheet. It ends by grouping and collapsing the
 * header rows and column 0. The source-sheet fields persist across calls, so repeated calls on one
 * instance append columns to the same source sheet.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 导出模板信息——处理导出模板的附加结构
 */
public class ExportTemplateHelper {
    /**
     * Sheet listing float members, created on the first setFloatAreaDataValidItems call and reused
     * after that. Later calls read back its rows 0 and 1 instead of creating them.
     */
    private Sheet dataValidSourceSheet = null;
    /**
     * Column on the source sheet where the next template's title block starts. Each call advances
     * it by the number of dimension header columns that call wrote.
     */
    private Integer beginDataValidCol = 0;
    /**
     * 浮动成员范围的存储 当前 列
     */
    private int dataValidColIndex = 0;
    /**
     * 浮动成员范围的 sheet 名称
     */
    public static final String dataValidSourceSheetName = getDataValidSourceSheetName();
    /**
     * Number of columns the exported content moves right; the freed column 0 receives the area and
     * float-range markers.
     */
    public static final int templateColOffset = 1;
    /**
     * Page dimension rows start here, directly under header row 0.
     */
    public static final int templatePageStartRow = 1;

    /**
     * Loaded through ResManager so the sheet name follows the user's language. The static field
     * evaluates it once, when the class loads.
     */
    private static String getDataValidSourceSheetName() {
        return ResManager.loadKDString("浮动成员范围", "", "", new Object[0]);
    }

    /**
     * 设置导出模板整体结构——这一部分 包含 系统标识、模板编码、模板名称；维度信息（名称、编码、名称）
     *
     * @param sheetAt
     * @param templateModel
     * @param defaultDimMemberMap
     * @param modelCacheHelper
     * @return
     */
    private int setExcelHeadCells(Sheet sheetAt, ITemplateModel templateModel, Map<String, String> defaultDimMemberMap,
                                  IModelCacheHelper modelCacheHelper, boolean isOpenReport) {
        // 设置整张表的偏移量
        int moveCount = getTemplateRowOffset(templateModel, isOpenReport);
        // 1. 先对 sheet 各个位置的格子进行偏移——行向下偏移
        moveDownRow(sheetAt, 0, sheetAt.getLastRowNum(), moveCount);
        // 2. 列向右偏移
        moveRightCol(sheetAt, 0, POIHelper.getLastFilledColumn(sheetAt), templateColOffset);
        // 3. 初始化该部分的单元格
        Row row = getOrCreateRow(sheetAt, 0);
        // This bold, light-blue, thin-bordered style is applied only to the marker cell in column
        // 0 of row 0.
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();

        Font font = workbook.createFont();
        font.setBold(true);// 设置文字加粗
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.getIndex());// 设置背景色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);// 设置填充模式为实心
        cellStyle.setFont(font);// 设置样式中的字体

        // 设置边框粗细宽度
        cellStyle.setBorderTop(BorderStyle.THIN);//上边框
        cellStyle.setBorderBottom(BorderStyle.THIN);//下边框
        cellStyle.setBorderLeft(BorderStyle.THIN);//左边框
        cellStyle.setBorderRight(BorderStyle.THIN);//右边框

        // Row 0 holds a fixed marker text in column 0, the template number in column 1 and the
        // template name in column 2.
        Cell kingDeeCell = getOrCreateCell(row, 0);
        kingDeeCell.setCellValue("Kingdee");
        kingDeeCell.setCellStyle(cellStyle);

        // 创建 页维度名称、页维度的样式
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);

        // 模板编码单元格
        Cell templateNumberCell = getOrCreateCell(row, 1);
        templateNumberCell.setCellValue(templateModel.getTemplateBaseInfo().getNumber());
        templateNumberCell.setCellStyle(pageDimMemberCellStyle);
        // 模板名称单元格
        Cell templateNameCell = getOrCreateCell(row, 2);
        templateNameCell.setCellValue(templateModel.getTemplateBaseInfo().getName());
        templateNameCell.setCellStyle(pageDimMemberCellStyle);

        // 创建  页维度、页维度成员的样式
        CellStyle pageDimCellStyle = createPageDimCellStyle(sheetAt);

        // 这时候不能直接操作去获取值，因为内部的值发生过改变，现在内部的数据跟界面上的排列顺序是不一致的
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        // With no page dimensions only row 0 is written, and the returned offset is 1.
        if (CollectionUtils.isEmpty(pagemembentry)) {
            return moveCount;
        }
        int index = templatePageStartRow;
        // Page rows are written from row 1 downwards in the iteration order of the map that
        // sortPageDimMap returns.
        Map<String, String> map = ReportExportHelper.getInstance().sortPageDimMap(defaultDimMemberMap, pagemembentry);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String dimensionNumber = entry.getKey();
            String defaultMemberNum = entry.getValue();
            // 获取维度和成员
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            String dimName = dimension.getName();
            Member member = modelCacheHelper.getMember(dimensionNumber, defaultMemberNum);
            // A member missing from the cache is skipped without using up a row, so filled rows
            // can be fewer than the offset reserved. For example, 3 page entries with one unknown
            // member fill rows 1–2 and leave row 3 blank.
            if (member == null) {
                continue;
            }
            // 页维度（名称，编码、名称）
            Row pageDimRow = getOrCreateRow(sheetAt, index++);
            // Each page row holds the dimension name in column 1, the member number in column 2
            // and the member name in column 3.
            Cell dimNameCell = getOrCreateCell(pageDimRow, 1);
            Cell dimMemberNumberCell = getOrCreateCell(pageDimRow, 2);
            Cell dimMemberNameCell = getOrCreateCell(pageDimRow, 3);

            dimNameCell.setCellValue(dimName);
            dimNameCell.setCellStyle(pageDimCellStyle);
            dimMemberNumberCell.setCellValue(member.getNumber());
            dimMemberNameCell.setCellValue(member.getName());
            dimMemberNumberCell.setCellStyle(pageDimMemberCellStyle);
            dimMemberNameCell.setCellStyle(pageDimMemberCellStyle);
        }

        // The returned value is always the planned offset (1 + page entry count), even when
        // members were skipped. Callers use it to locate the shifted content.
        return moveCount;
    }

    /**
     * One row for the header line plus one per page dimension entry. For example, 3 entries give
     * 4, so content that started at row 0 now starts at row 4. A null or empty list gives 1.
     */
    public int getTemplateRowOffset(ITemplateModel templateModel, boolean isOpenReport) {
        int moveCount = 0;
        // 系统标记 + 模板标记
        moveCount++;
        // 页维度（默认页维度成员） 的数量
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        if (CollectionUtils.isNotEmpty(pagemembentry)) {
            moveCount += pagemembentry.size();
        }
        return moveCount;
    }

    /**
     * POI removes sheet protection when protectSheet is passed null; this is done before column
     * visibility changes, and protection is not put back. Columns from 0 up to, but not including,
     * the index from POIHelper.getLastFilledColumn are made visible.
     */
    public void setColumnHiddenFalse(Sheet sheetAt) {
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheetAt);
        boolean protect = sheetAt.getProtect();
        if (protect) {
            sheetAt.protectSheet(null);
        }
        for (int i = 0; i < lastFilledColumn; i++) {
            boolean columnHidden = sheetAt.isColumnHidden(i);
            if (columnHidden) {
                sheetAt.setColumnHidden(i, false);
            }
        }
    }

    /**
     * The header step must run first because its returned row offset positions every later marker.
     * The marker column also exists only after that step's right shift.
     */
    public void handleExportTemplateWorkbook(Sheet sheetAt,
                                             ITemplateModel templateModel,
                                             IEbSpreadManager noRefreshDataSpreadManager,
                                             AbstractReportPlugin abstractReportPlugin,
                                             IModelCacheHelper modelCacheHelper,
                                             ReportExportDataRequest request) {
        // 设置导出模板的整体结构
        int rowOffset = setExcelHeadCells(sheetAt, templateModel, request.getDefaultDimMemberMap(), modelCacheHelper, request.isOpenReport());
        // 设置浮动相关的数据
        if (templateModel instanceof FixTemplateModel) {
            // Area markers are written before the member source sheet is built. Both steps run
            // only for FixTemplateModel templates.
            setFloatTemplateAreaFlag(abstractReportPlugin, noRefreshDataSpreadManager, sheetAt, rowOffset);
            setFloatAreaDataValidItems(abstractReportPlugin, sheetAt);
        }
        //折叠sheet层面信息
        sheetAt.groupRow(0, rowOffset - 1);
        sheetAt.setRowGroupCollapsed(0, true);

        // Collapses column 0 so the grey area markers are hidden from the user while still being
        // present in the file.
        sheetAt.groupColumn(0, 0);
        sheetAt.setColumnGroupCollapsed(0, true);
    }

    /**
     * 为浮动成员区域设置对应的数据有效性
     *
     * @param abstractReportPlugin
     * @param sheetAt
     */
    private void setFloatAreaDataValidItems(AbstractReportPlugin abstractReportPlugin, Sheet sheetAt) {
        // Only POIFixReportProcess provides spreadF7Click, which this method needs to obtain each
        // float cell's selectable members. Other plugins get no source sheet.
        if (!(abstractReportPlugin instanceof POIFixReportProcess)) {
            return;
        }
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        // 在这儿做特殊判断需要判断是否存在浮动面板，如果不存在浮动面板，就不需要做任何处理
        boolean hasFloat = spreadManager.isHasFloat();
        if (!hasFloat) {
            return;
        }
        // 创建一个新的 sheet 页 ，用于存放浮动成员选择时的超长文本下拉
        Row templateNameRow = null;
        Row dimNameRow = null;
        Workbook workbook = sheetAt.getWorkbook();
        // Bold, centred style for the template title cell in row 0 of the source sheet.
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setAlignment(HorizontalAlignment.CENTER);

        // The first call creates the sheet with row 0 for template names and row 1 for dimension
        // names. Member values always start at row 2.
        if (dataValidSourceSheet == null) {
            dataValidSourceSheet = workbook.createSheet(dataValidSourceSheetName);

            // 报表模板名称
            templateNameRow = dataValidSourceSheet.createRow(0);

            // 维度名称
            dimNameRow = dataValidSourceSheet.createRow(1);
        } else {
            templateNameRow = dataValidSourceSheet.getRow(0);
            dimNameRow = dataValidSourceSheet.getRow(1);
        }

        // 获取维度缓存
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();
        // 维度名称占的总列数
        int dimColSize = 0;
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int col_start = valueAreaStart.getCol_start();

            // Float cells are first grouped by their scope cell, then re-keyed by bounding box.
            // Each group keeps its cell list unchanged.
            Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
            // 这一部分需要处理都是浮动成员的地方，可能存在不是浮动成员的浮动报表，这部分是右侧维度成员的浮动成员范围
            Map<String, List<ECell>> floatAreaScopeMap = getFloatAreaScopeMap(floatAreaCellsList);
            // 遍历这些区域
            for (Map.Entry<String, List<ECell>> floatAreaEntry : floatAreaScopeMap.entrySet()) {
                List<ECell> cells = floatAreaEntry.getValue();
                // 遍历区域内的单元格，遇到没有成员范围的单元格即停止
                for (ECell eCell : cells) {
                    Object scope = eCell.getUserObject("scope");
                    if (!(scope instanceof DefaultRowColDimensionEntry)) {
                        break;
                    }
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    // 维度成员的范围
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    IDimension dimension = rowColDimensionEntry.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    /** 另起一个 sheet 页，把超长文本填充到里面 **/
                    // 给维度赋值
                    if (dimNameRow != null) {
                        // The header goes in row 1 at the current column. It shows the cached
                        // dimension name, or the raw dimension number when the cache has no such
                        // dimension.
                        Cell cell = dimNameRow.createCell(dataValidColIndex);
                        Dimension dimension1 = modelCacheHelper.getDimension(dimension.getNumber());
                        cell.setCellValue(dimension1 == null ? dimensionNumber : dimension1.getName());
                        dimColSize++;
                    }
                    // 获取维度权限成员列表
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelCacheHelper.getModelobj().getId(),
                            spreadManager.getBusModelid(), DimMembPermType.WRITE, true);
                    // A null set means no restriction (see the filter below). An empty non-null
                    // set means no writable members, so the column keeps only its header and the
                    // index moves on.
                    if (CollectionUtils.isEmpty(permMembIds) && permMembIds != null) {
                        dataValidColIndex++;
                        continue;
                    }
                    // 某一个格子
                    int rowIndex = eCell.getRow() + data_row_start;
                    int colIndex = eCell.getCol() + col_start;
                    // 触发 f7 弹出对象
                    poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
                    POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();

                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();

                    if (operateMaps == null || operateMaps.size() == 0) {
                        dataValidColIndex++;
                        continue;
                    }

                    // Member numbers the picker offers for this cell. A member is listed only if
                    // its number appears here and it passes the permission check.
                    List<String> backFloatF7Scopes = (List<String>) operateMaps.get("backFloatF7Scopes");
                    if (CollectionUtils.isEmpty(backFloatF7Scopes)) {
                        dataValidColIndex++;
                        continue;
                    }
                    // Keyed by member id, so a member reached through several scope entries is
                    // listed once.
                    Map<Long, Member> memberMap = new LinkedHashMap<>(16);
                    // 首先获取该列的维度
                    for (IDimensionMember member : members) {
                        int scopeType = member.getScope();
                        String memberNumber = member.getNumber();
                        // Expands each configured member by its scope type (for example, the
                        // member plus its descendants) into concrete cached members.
                        List<Member> memberScopes = modelCacheHelper.getMember(dimensionNumber, memberNumber, scopeType);
                        for (Member memberScope : memberScopes) {
                            if (backFloatF7Scopes.contains(memberScope.getNumber()) && (permMembIds == null || permMembIds.contains(memberScope.getId()))) {
                                memberMap.put(memberScope.getId(), memberScope);
                            }
                        }
                    }
                    /** 另起一个 sheet 页，把超长文本填充到里面 **/
                    String textValue = "";
                    // Rows 0 and 1 hold the title and dimension headers, so member lines start at
                    // row 2.
                    int i = 2;

                    // 获取有多少个成员，应该有多少行
                    List<Member> sortedMems = memberMap.values().stream()
                            .sorted((m1, m2) -> m1.getSeq() - m2.getSeq())
                            .collect(Collectors.toList());

                    for (Member member : sortedMems) {
                        // Each entry is the member number and name joined by "@". For example,
                        // number A01 and name Cash give "A01@Cash".
                        textValue = member.getNumber() + "@" + member.getName();
                        Row row = getOrCreateRow(dataValidSourceSheet, i++);
                        Cell excelCell = getOrCreateCell(row, dataValidColIndex);
                        excelCell.setCellValue(textValue);
                    }
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                    // The column index advances on every path, skipped or filled, so each
                    // processed scope cell owns exactly one column on the source sheet.
                    dataValidColIndex++;
                }
            }
        }
        // 给列名赋值
        if (templateNameRow != null) {
            Cell cell = templateNameRow.getCell(beginDataValidCol);
            if (cell == null) {
                cell = templateNameRow.createCell(beginDataValidCol);
            }
            cell.setCellValue(templateModel.getTemplateBaseInfo().getName());
            cell.setCellStyle(cellStyle);
        }
        // A merge is added only when at least two columns were written, because POI rejects a
        // single-cell merged region. For example, begin 0 with 3 columns merges columns 0–2 of row
        // 0.
        if (beginDataValidCol < beginDataValidCol + dimColSize - 1) {
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, beginDataValidCol, beginDataValidCol + dimColSize - 1);
            dataValidSourceSheet.addMergedRegion(cellAddresses);
        }
        // The next template's block starts right after this one's columns.
        beginDataValidCol += dimColSize;
    }

    /**
     * 计算每一片浮动范围——用两个坐标点来表示范围
     *
     * @param floatAreaCellsList
     * @return
     */
    public Map<String, List<ECell>> getFloatAreaScopeMap(Map<String, List<ECell>> floatAreaCellsList) {
        // Each group is keyed "firstRow:firstCol:lastRow:lastCol", the bounding box of its cells.
        // For example, cells (3,2), (4,2), (5,2) give "3:2:5:2". Two groups with the same box
        // share a key, and the later one replaces the earlier.
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            // 计算第一个
            int firstRow = -1;
            int firstCol = -1;
            int lastRow = -1;
            int lastCol = -1;
            for (ECell cell : cells) {
                int row = cell.getRow();
                int col = cell.getCol();
                // -1 marks "not yet set". The first cell seeds both minimums, after which plain
                // comparisons track min and max. An empty list yields "-1:-1:-1:-1".
                if (firstRow == -1) {
                    firstRow = row;
                }
                if (firstCol == -1) {
                    firstCol = col;
                }
                if (firstRow > row) {
                    firstRow = row;
                }
                if (firstCol > col) {
                    firstCol = col;
                }
                if (lastCol < col) {
                    lastCol = col;
                }
                if (lastRow < row) {
                    lastRow = row;
                }
            }
            // 这就所有的点
            String str = firstRow + ":" + firstCol + ":" + lastRow + ":" + lastCol;
            result.put(str, cells);
        }
        return result;
    }

    /**
     * 获取浮动区域内 每列的成员维度
     *
     * @param multiAreaManager
     * @return
     */
    public Map<Integer, String> getFloatColDimMap(MultiAreaManager multiAreaManager) {
        // Maps each column holding a scope cell to that scope's dimension number. When a column
        // has several scope cells, the last one scanned wins.
        Map<Integer, String> result = new HashMap<>(16);
        // 获取所有的浮动区域
        Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
        // 遍历所有的每个区域信息，拿到其中的每一个信息cell
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();
            for (ECell cell : cells) {
                if (cell == null) {
                    continue;
                }
                Object scope = cell.getUserObject("scope");
                if (scope instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;
                    result.put(cell.getCol(), rowColDimensionEntry.getDimension().getNumber());
                }
            }
        }
        return result;
    }

    /**
     * 获取 多维报表中浮动成员区域所处的位置
     *
     * @param multiAreaManager
     * @return
     */
    public Map<String, List<ECell>> getFloatAreaCellsList(MultiAreaManager multiAreaManager) {
        // Works in two passes over the data sheet. The first pass buckets cells by column,
        // skipping null cells, cells without user data and property cells marked "1". Columns keep
        // the order in which they first appear in the row-major scan. The second pass walks each
        // column top to bottom: a cell with a scope opens a new group keyed "row:col", and later
        // scope-less float cells join the most recent group.
        ISheet dataSheet = multiAreaManager.getData().getDataSheet();
        List<List<ECell>> table = dataSheet.getTable();


        // 存放所有浮动范围，key：行:列（带成员范围的起始单元格）
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);
        // 按列归集单元格
        Map<Integer, List<ECell>> tableColListMap = new LinkedHashMap<>(16);
        for (List<ECell> cells : table) {
            if (CollectionUtils.isEmpty(cells)) {
                continue;
            }
            // 遍历
            for (ECell cell : cells) {
                if (cell == null
                        || cell.getUserObject() == null
                        || cell.getUserObject().size() == 0) {
                    continue;
                }
                Object isproperty = cell.getUserObject("isproperty");
                if (isproperty != null && "1".equals(isproperty.toString())) {
                    continue;
                }
                List<ECell> eCellList = tableColListMap.computeIfAbsent(cell.getCol(), t -> new ArrayList<>(16));
                eCellList.add(cell);
            }
        }
        // This list is not reset between columns. A float cell above the first scope cell in a
        // column therefore joins the last group of the previous column. Scope-less cells that are
        // not float cells are dropped.
        List<ECell> eCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<ECell>> entry : tableColListMap.entrySet()) {
            List<ECell> value = entry.getValue();
            for (ECell cell : value) {
                Object scope = cell.getUserObject("scope");
                if (scope != null) {
                    // The key "row:col" is unique per cell, so every scope cell starts its own
                    // list with itself as the first element.
                    eCellList = result.computeIfAbsent(cell.getRow() + ":" + cell.getCol(), t -> new ArrayList<>(16));
                    eCellList.add(cell);
                } else {
                    if (cell.isFloatCell() && CollectionUtils.isNotEmpty(eCellList)) {
                        eCellList.add(cell);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 设置单元格范围的值为下拉框类型
     *
     * @param sheet
     * @param firstRow
     * @param lastRow
     * @param firstColumn
     * @param lastColumn
     * @param textList
     */
    public void setColumnFormatAsCombo(XSSFSheet sheet, int firstRow, int lastRow,
                                       int firstColumn, int lastColumn, String[] textList) {
        //sheet为指定的表单，firsetRow：起始行（从0开始），下同
        //为符合格式的字符串数组，如："地区","北京","河北"....
        //创建POI提供的对象，指定表单节点及相关参数（sheet）
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
        // 创建预设置对象
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(textList);
        // 设置作用的单元格范围
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstColumn, lastColumn);
        // 创建声明信息对象
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        // Adds an explicit-list dropdown to the given range. Excel limits an inline list's total
        // text to 255 characters, so this overload suits only short lists.
        sheet.addValidationData(validation);
    }

    /**
     * 设置单元格范围的值为下拉框类型
     *
     * @param sheet
     * @param firstRow
     * @param lastRow
     * @param firstColumn
     * @param lastColumn
     * @param textListFormula
     */
    public void setColumnFormatAsCombo(XSSFSheet sheet, int firstRow, int lastRow, int firstColumn, int lastColumn, String textListFormula) {
        //sheet为指定的表单，firsetRow：起始行（从0开始），下同
        //创建POI提供的对象，指定表单节点及相关参数（sheet）
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
        // 创建预设置对象
        XSSFDataValidationConstraint xssfDataValidationConstraint = new XSSFDataValidationConstraint(DataValidationConstraint.ValidationType.LIST, textListFormula);
        // 设置作用的单元格范围
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, lastRow, firstColumn, lastColumn);
        // 创建声明信息对象
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(xssfDataValidationConstraint, addressList);
        // Here the list comes from a formula, typically a cell range such as a column on the
        // member source sheet. This avoids the inline list length limit.
        sheet.addValidationData(validation);
    }

    /**
     * 检测报表模板中是不是 含有浮动区域
     *
     * @param spreadManager spreadManager
     * @return 返回结果
     */
    public boolean templateIsNeedSetFloatAreaFlag(IEbSpreadManager spreadManager) {
        // Returns false when the template has no area managers, even if the spread manager reports
        // float content.
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(multiAreaManager)) {
            return false;
        }
        return spreadManager.isHasFloat();
    }

    /**
     * 设置浮动报表的不同区域的范围——用来区分是不是处在同一个区域
     *
     * @param abstractReportPlugin
     * @param noRefreshDataSpreadManager
     * @param sheetAt
     * @param rowMoveCount
     */
    private void setFloatTemplateAreaFlag(AbstractReportPlugin abstractReportPlugin, IEbSpreadManager noRefreshDataSpreadManager, Sheet sheetAt, int rowMoveCount) {
        // The refreshed manager gives where areas sit in the exported sheet after data expanded
        // rows. The non-refreshed manager gives the template's fixed ranges, which are the texts
        // written into the markers.
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        // 在这儿做特殊判断需要判断是否存在浮动面板，如果不存在浮动面板，就不需要做任何处理
        boolean flag = templateIsNeedSetFloatAreaFlag(spreadManager);
        if (!flag) {
            return;
        }
        // 需要知道浮动区域的整体行范围、浮动区域的范围
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        List<MultiAreaManager> noRefreshDataSpreadManagerMultiAreaManager = noRefreshDataSpreadManager.getMultiAreaManager();
        Workbook workbook = sheetAt.getWorkbook();
        // Markers use a grey font, the same look as the header's page member cells.
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyle.setFont(font);

        // Areas are paired by index across the two managers, so both lists must hold the same
        // number of areas in the same order.
        for (int i = 0; i < noRefreshDataSpreadManagerMultiAreaManager.size(); i++) {

            MultiAreaManager noRefreshAreaManager = noRefreshDataSpreadManagerMultiAreaManager.get(i);
            MultiAreaManager refreshDataAreaManager = multiAreaManager.get(i);
            /*
                1. 整个浮动区域
             */
            // 刷新数据的浮动区域信息
            RangeModel areaRange1 = refreshDataAreaManager.getAreaRange();
            // 不刷新数据的浮动区域范围——这个范围是固定的，不随每次刷新而产生变化
            RangeModel areaRange = noRefreshAreaManager.getAreaRange();

            // 在区域起始行标记整个区域的范围
            int y_start = areaRange1.getY_start();
            // The area marker goes in column 0 of the refreshed area's first row, shifted by the
            // header offset.
            Row row = getOrCreateRow(sheetAt, y_start + rowMoveCount);
            Cell cell = getOrCreateCell(row, 0);
            String value = cell.getStringCellValue();
            // When the cell already holds text (another area or a float marker on the same row),
            // the values are joined with ";". The HashSet drops an identical repeat, but it does
            // not keep insertion order.
            if (StringUtils.isNotBlank(value)) {
                Set<String> temp = new HashSet<>(16);
                temp.add(value);
                temp.add(areaRange.toString());
                cell.setCellValue(String.join(";", temp));
            } else {
                cell.setCellValue(areaRange.toString());
            }
            cell.setCellStyle(cellStyle);


            /*
                2. 浮动区域的第一个成员位置 和 最后一个位置
             */
            if (noRefreshAreaManager.getFloatonWhere() != -1) {
                // 只有在有浮动的前提下才会存在浮动区域
                // 浮动数据区域信息
                Map<String, List<ECell>> floatAreaMapCells = getFloatAreaCellsList(refreshDataAreaManager);
                Map<String, List<ECell>> noRefreshDataFloatAreaMapCells = getFloatAreaCellsList(noRefreshAreaManager);

                // 在设置区域范围的时候 ，顺序是一样的，这部分数据跟浮动区域的数据是一一对应的
                // 也就是两个报表区域，上下都有一个浮动成员面板，假如只有其中一块浮动，这个也会发生变化
                // 最后会有两个浮动选择面板，但只存在第一个或者第一个不浮动
                int areaIndex = 0;
                for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                    List<ECell> eCellList = entry.getValue();
                    List<ECell> noRefreshDataCellList = null;
                    int scanIndex = 0;
                    for (Map.Entry<String, List<ECell>> stringListEntry : noRefreshDataFloatAreaMapCells.entrySet()) {
                        if (areaIndex == scanIndex) {
                            noRefreshDataCellList = stringListEntry.getValue();
                            break;
                        }
                        scanIndex++;
                    }

                    // A refreshed group with no template counterpart at the same position gets no
                    // markers.
                    if (CollectionUtils.isEmpty(noRefreshDataCellList)) {
                        continue;
                    }

                    // Row indices come from the refreshed cells, since they locate the rows in the
                    // exported sheet. Position texts come from the template cells, since they
                    // describe the range to restore.
                    Integer floatAreaFirstPosRow = getFloatAreaFirstPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());
                    String floatAreaFirstPos = getFloatAreaFirstPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());
                    Integer floatAreaLastPosRow = getFloatAreaLastPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());
                    String floatAreaLastPos = getFloatAreaLastPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());
                    // The same first and last position means a one-cell float range. Export then
                    // stops with an error asking for at least two rows.
                    if (StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                        throw new KDBizException(ResManager.loadKDString("浮动模板的每个浮动区域范围至少有两行才允许导出，请修改模板后导出。", "", "epm-eb-formplugin", new Object[0]));
                    }
                    // 浮动行
                    row = getOrCreateRow(sheetAt, floatAreaFirstPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                    cell = getOrCreateCell(row, 0);
                    value = cell.getStringCellValue();
                    if (StringUtils.isNotBlank(value)) {
                        Set<String> temp = new HashSet<>(16);
                        temp.add(value);
                        temp.add(floatAreaFirstPos);
                        cell.setCellValue(String.join(";", temp));
                    } else {
                        cell.setCellValue(floatAreaFirstPos);
                    }
                    cell.setCellStyle(cellStyle);


                    // The last float row gets the template's last position by the same rule,
                    // merged with any existing text the same way.
                    row = getOrCreateRow(sheetAt, floatAreaLastPosRow + rowMoveCount + refreshDataAreaManager.getValueAreaStart().getRow_start());
                    cell = getOrCreateCell(row, 0);
                    value = cell.getStringCellValue();
                    if (StringUtils.isNotBlank(value)) {
                        Set<String> temp = new HashSet<>(16);
                        temp.add(value);
                        temp.add(floatAreaLastPos);
                        cell.setCellValue(String.join(";", temp));
                    } else {
                        cell.setCellValue(floatAreaLastPos);
                    }
                    cell.setCellStyle(cellStyle);

                    // 数据样本后移
                    areaIndex++;
                }
            }
        }
    }

    /**
     * 获取第一个浮动成员起始显示的行
     *
     * @param eCellList
     * @param valueArea
     * @return
     */
    public Integer getFloatAreaFirstPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Returns the first cell's row relative to the value area; callers add the area and header
        // offsets themselves. The list must not be empty.
        ECell firstFloatRow = eCellList.get(0);
        return firstFloatRow.getRow();
    }

    /**
     * 获取最后一个浮动成员起始显示的行
     *
     * @param eCellList
     * @param valueArea
     * @return
     */
    public Integer getFloatAreaLastPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Uses the last cell in list order, which is the bottom float row because
        // getFloatAreaCellsList appends cells top to bottom within a column.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        return lastFloatRow.getRow();
    }

    /**
     * 获取第一个成员的位置
     *
     * @param eCellList
     * @return
     */
    public String getFloatAreaFirstPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        ECell firstFloatRow = eCellList.get(0);
        // Adds the value area's start column and row to get sheet coordinates, then formats them
        // as a position string with ExcelUtils.xy2Pos.
        return ExcelUtils.xy2Pos(firstFloatRow.getCol() + valueArea.getCol_start(), firstFloatRow.getRow() + valueArea.getRow_start());
    }

    /**
     * 获取最后一个成员的位置
     *
     * @param eCellList
     * @return
     */
    public String getFloatAreaLastPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);
        // Same conversion as the first position, applied to the last cell of the group.
        return ExcelUtils.xy2Pos(lastFloatRow.getCol() + valueArea.getCol_start(), lastFloatRow.getRow() + valueArea.getRow_start());
    }

    /**
     * 获取浮动成员每一个范围的起点和终点
     *
     * @param floatAreaCellsList
     * @return
     */
    public Map<String, String> getFloatAreaPos(Map<String, List<ECell>> floatAreaCellsList, MultiAreaManager.ValueArea valueArea) {
        // Maps each group's first position to its last. Groups sharing a first position overwrite
        // one another.
        Map<String, String> result = new LinkedHashMap<>(16);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> eCellList = entry.getValue();
            result.put(getFloatAreaFirstPos(eCellList, valueArea), getFloatAreaLastPos(eCellList, valueArea));
        }
        return result;
    }

    /**
     * 创建页维度成员 的单元格样式
     *
     * @param sheetAt
     * @return
     */
    private CellStyle createPageDimMemberCellStyle(Sheet sheetAt) {
        // Grey font only; used for the template number and name and for page member number and
        // name cells. Each call adds a new style to the workbook.
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * 创建页维度 的单元格格式
     *
     * @param sheetAt
     * @return
     */
    private CellStyle createPageDimCellStyle(Sheet sheetAt) {
        // Bold text, light-yellow fill and thin borders, applied to the page dimension name cells.
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);// 设置文字加粗
        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());// 设置背景色
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);// 设置填充模式为实心
        cellStyle.setFont(font);// 设置样式中的字体

        // 设置边框粗细宽度
        cellStyle.setBorderTop(BorderStyle.THIN);//上边框
        cellStyle.setBorderBottom(BorderStyle.THIN);//下边框
        cellStyle.setBorderLeft(BorderStyle.THIN);//左边框
        cellStyle.setBorderRight(BorderStyle.THIN);//右边框
        return cellStyle;
    }

    /**
     * @param sheet
     * @param rowIndex
     * @return
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex) {
        // Every row passed through here gets this fixed height, including rows that already
        // existed, such as shifted content rows.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        row.setHeight((short) 300);
        return row;
    }

    /**
     * 从一行中获取单元格信息
     *
     * @param row
     * @param col
     * @return
     */
    private Cell getOrCreateCell(Row row, int col) {
        // Alignment is set on whatever style the cell currently has. For a new cell that is the
        // workbook's default style, which every cell using that style shares.
        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        CellStyle cellStyle = cell.getCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        return cell;
    }

    /**
     * @param sheet
     * @param startCol
     * @param endCol
     * @param moveCount
     */
    public void moveRightCol(Sheet sheet, int startCol, int endCol, int moveCount) {
        // Every merged region is marked for removal. Multi-cell regions are moved right and
        // re-added after the shift; single-cell regions are not re-added. Removing first keeps
        // shiftColumns from meeting regions it would otherwise have to handle.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        // 合并单元格向右偏移
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn() && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + moveCount);
            cellAddresses.setLastColumn(cellAddresses.getLastColumn() + moveCount);
            newMergedRegions.add(cellAddresses);
        }
        sheet.removeMergedRegions(deleteIndex);
        // 格子偏移
        sheet.shiftColumns(startCol, endCol, moveCount);

        // 偏移后的合并单元格重置
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }
        // 列宽偏移
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);
        // Walks from the last filled column down to 1, so each width is read before it is
        // overwritten; column i takes column i-1's width. For example, column 3 gets column 2's
        // width, then column 2 gets column 1's. Hidden columns are instead unhidden and their
        // hidden state is moved moveCount columns right.
        for (int i = lastFilledColumn; i > 0; i--) {
            if (sheet.isColumnHidden(i - 1)) {
                // 隐藏列先取消隐藏，再隐藏偏移后的列
                sheet.setColumnHidden(i - 1, false);
                sheet.setColumnHidden(i - 1 + moveCount, true);
            } else {
                sheet.setColumnWidth(i, sheet.getColumnWidth(i - 1));
            }
        }
        // The new marker column 0 gets a fixed width.
        sheet.setColumnWidth(0, 25784);
        // 冻结窗口偏移
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                // Recreates a frozen pane with both its split and its leftmost visible column
                // moved right by moveCount. The row split stays unchanged.
                sheet.createFreezePane(verticalSplitPosition + moveCount, horizontalSplitPosition,
                        paneInformation.getVerticalSplitLeftColumn() + moveCount, paneInformation.getHorizontalSplitTopRow());

            }
        }
    }

    /**
     * @param sheet
     * @param startRow
     * @param endRow
     * @param moveCount
     */
    public void moveDownRow(Sheet sheet, int startRow, int endRow, int moveCount) {
        // Same steps as moveRightCol applied to rows: multi-cell merged regions move down and are
        // re-added after shiftRows, and single-cell regions are not kept.
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);
        Set<Integer> deleteIndex = new HashSet<>(16);
        // 合并单元格向下偏移
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn() && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }
            cellAddresses.setFirstRow(cellAddresses.getFirstRow() + moveCount);
            cellAddresses.setLastRow(cellAddresses.getLastRow() + moveCount);
            newMergedRegions.add(cellAddresses);
        }
        sheet.removeMergedRegions(deleteIndex);
        // 格子偏移
        sheet.shiftRows(startRow, endRow, moveCount);

        // 偏移后的合并单元格重置
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }
        // 冻结窗口偏移
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                // Recreates a frozen pane with the row split and top visible row moved down by
                // moveCount. The column split stays unchanged.
                sheet.createFreezePane(verticalSplitPosition, horizontalSplitPosition + moveCount,
                        paneInformation.getVerticalSplitLeftColumn(), paneInformation.getHorizontalSplitTopRow() + moveCount);
            }
        }
    }

}
