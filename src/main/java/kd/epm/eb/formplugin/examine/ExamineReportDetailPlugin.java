/*
 * Builds a detail page for one examination check result and exports the same content as an Excel
 * sheet. afterCreateNewData fills the examination combo from the opener's parameters, stores the
 * result id, model id and selected key in the page cache, and then calls pageRefresh, which reads
 * those entries. pageRefresh loads the result JSON and keeps the results whose ids match the
 * selected key. For each result it builds flex panels through buildCommonHeader and
 * buildRowDetailAp, collecting the same text as export rows. The header lists, common dimension
 * map and export rows are serialized into the page cache, and the export button reads them back so
 * writeToExcel can lay them out with merged cells. The instance fields headers, commonDims and
 * widthList carry state between the header builder, the row builders and that cache.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnCreateDynamicUIMetasArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examine.check.ExamineCheckResult;
import kd.epm.eb.business.examine.check.ExamineResult;
import kd.epm.eb.business.examine.check.ExamineResultEntry;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NameExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 勾稽检查报告明细的导出功能
 *
 */
public class ExamineReportDetailPlugin extends AbstractFormPlugin {

    /**
     * Builds the two export header rows kept in headers; field initializers have already run, so
     * headers is not null here. Row 0 has three captions, which writeToExcel places at columns 0,
     * 2 and 4. Row 1 has four value/annotation captions followed by six "--" placeholders, which
     * buildCommonHeader replaces with dimension captions when common dimensions exist.
     */
    public ExamineReportDetailPlugin() {
        List<String> header1 = new LinkedList<>();
        header1.add(ResManager.loadKDString("左表达式过程", "ExamineReportDetailPlugin_3", "epm-eb-formplugin", new Object[0]));
        header1.add(ResManager.loadKDString("右表达式过程", "ExamineReportDetailPlugin_4", "epm-eb-formplugin", new Object[0]));
        header1.add(ResManager.loadKDString("体系维度", "ExamineReportDetailPlugin_5", "epm-eb-formplugin", new Object[0]));
        headers.add(header1);
        List<String> header2 = new LinkedList<>();
        header2.add(ResManager.loadKDString("检查取值", "ExamineReportDetailPlugin_6", "epm-eb-formplugin", new Object[0]));
        header2.add(ResManager.loadKDString("数据批注", "ExamineReportDetailPlugin_7", "epm-eb-formplugin", new Object[0]));
        header2.add(ResManager.loadKDString("检查取值", "ExamineReportDetailPlugin_6", "epm-eb-formplugin", new Object[0]));
        header2.add(ResManager.loadKDString("数据批注", "ExamineReportDetailPlugin_7", "epm-eb-formplugin", new Object[0]));
        // Six placeholders fill columns 4 to 9, matching the ten-column band writeToExcel uses
        // when there are no common dimensions.
        header2.add("--");
        header2.add("--");
        header2.add("--");
        header2.add("--");
        header2.add("--");
        header2.add("--");
        headers.add(header2);
    }
    private static final String BTN_REFRESH = "btn_refresh";                   //刷新
    private static final String BTN_EXPORT = "btn_export";                     //导出数据
    private static final String BTN_EXIT = "btn_exit";                         //退出
    private static final String EXAMINES_SELECT = "examines_select";           //勾稽关系下拉框控件key
    private static final String TOOLBARAP = "toolbarap";                       //toolbar的父容器的key
    private static final String CUR_REPORT_EXAMINE_ID = "cur_examine_id";      //勾稽关系编码 key

    //隐藏方案和流程两个维度
    private static Set<String> hideDimentionNumber = new HashSet<>(2);

    static {
        // Dimensions with these numbers are never put into commonDims, so they never appear as
        // header boxes, member cells or export columns.
        hideDimentionNumber.add("Process");
        hideDimentionNumber.add("Scenario");
    }

    /**
     * 全局属性
     */
    private List<List<String>> headers = new LinkedList<>();                //导出的表头内容
    /**
     * Insertion order matters: it decides which dimensions take the first five header boxes and
     * which fall into the sixth, and getRowMembers walks these keys in the same order.
     */
    private Map<String, String> commonDims = new LinkedHashMap<>();     //结构维度key=维度number，value=name
    /**
     * Rebuilt by buildHeaderWidthList each time buildCommonHeader runs. Entry i is the width of
     * the i-th header box and of the matching member cell in every row, so it must have an entry
     * for every index those loops reach.
     */
    private List<String> widthList = new LinkedList<>();          //公共维度组件宽度集合

    //设置的布局方式 direction justify align
    private String[] defaultFlexLayouts = new String[]{"row", "default", "stretch"};
    /**
     * Values are read by setLayout as direction, justify-content and align-items; label boxes
     * stack vertically and centre their text both ways.
     */
    private String[] defaultLabelLayouts = new String[]{"column", "center", "center"};

    //设置组件的边框
    private String[] leftBorders = new String[]{"", "", "", "1px solid #cccccc"};
    /**
     * Cells use a light grey one-pixel line. Header boxes draw top, right and bottom, body cells
     * draw only right and bottom, and the left edge comes from each row panel's leftBorders style.
     */
    private String[] topRightBottomBorders = new String[]{"1px solid #cccccc", "1px solid #cccccc", "1px solid #cccccc", ""};
    private String[] rightBottomBorders = new String[]{"", "1px solid #cccccc", "1px solid #cccccc", ""};

    //缓存的key
    private static final String REPORTS_DETAIL_CACHE = "export_examine_detail_cache";
    /**
     * Each entry holds a byte-serialized string from ObjectSerialUtil. pageRefresh writes all
     * three together, and exportData exports only when all three are present.
     */
    private static final String COMMONDIM_MEMBERS = "commondim_members_cache";
    private static final String COMMONDIM_HEADERS = "commondim_headers_cache";

    //明细单元格容器的宽高
    private static final String CELL_WIDTH_HEIGHT_ARR[] = new String[]{"50%", "90px"};

    /**
     * Only toolbar item clicks are routed to itemClick; the refresh, export and exit buttons are
     * handled there.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TOOLBARAP);
    }

    /**
     * 参数处理
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        //标题显示
        getModel().setValue("examine_report_num", showParameter.getCustomParam("examine_report_num"));
        getModel().setValue("model_name", showParameter.getCustomParam("model_name"));

        //下拉框的默认值
        Map<String, String> map = (Map<String, String>) showParameter.getCustomParam("examinesMap");
        // The combo items follow the iteration order of examinesMap, with map keys as item values
        // and map values as captions.
        ComboEdit select = (ComboEdit) getControl(EXAMINES_SELECT);
        List<ComboItem> items = new ArrayList<>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            items.add(item);
        }
        select.setComboItems(items);
        // The first item becomes the default selection; an empty map leaves the key "0".
        String curRportExamineId = items.size() > 0 ? items.get(0).getValue() : "0";
        getModel().setValue(EXAMINES_SELECT, curRportExamineId);

        //结果的id
        getPageCache().put("resultid", (String) showParameter.getCustomParam("resultid"));
        //模型id
        getPageCache().put("KEY_MODEL_ID", (String) showParameter.getCustomParam("KEY_MODEL_ID"));
        getPageCache().put(CUR_REPORT_EXAMINE_ID, curRportExamineId);

        pageRefresh();
    }

    /**
     * 下拉框的监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        switch (e.getProperty().getName()) {
            case EXAMINES_SELECT:
                //勾稽关系
                Object curExamineId = getModel().getValue(EXAMINES_SELECT);
                // A non-blank selection is cached before pageRefresh, so the refresh filters by
                // the new key. A cleared selection only shows a tip and keeps the previous key and
                // view.
                if (curExamineId != null && !StringUtils.isBlank(String.valueOf(curExamineId))) {
                    getPageCache().put(CUR_REPORT_EXAMINE_ID, String.valueOf(curExamineId));
                    pageRefresh();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择勾稽关系。", "ExamineReportDetailPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Refresh rebuilds the page from the database using the cached key. Export reads only the
        // page cache written by the last refresh, so it matches what is on screen.
        switch (key) {
            case BTN_REFRESH:
                pageRefresh();
                break;
            case BTN_EXPORT:
                exportData();
                break;
            case BTN_EXIT:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 导出数据
     */
    private void exportData() {

        String commonHeadersStr = getPageCache().get(COMMONDIM_HEADERS);
        String commonMembersStr = getPageCache().get(COMMONDIM_MEMBERS);
        String dataListStr = getPageCache().get(REPORTS_DETAIL_CACHE);
        // If any of the three entries is blank, the method returns without a message.
        if (StringUtils.isNotBlank(dataListStr) &&
                StringUtils.isNotBlank(commonMembersStr) && StringUtils.isNotBlank(commonHeadersStr)) {
            List<LinkedList<String>> commonHeaders = (List<LinkedList<String>>) ObjectSerialUtil.deSerializedBytes(commonHeadersStr);
            Map<String, String> commonMembers = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(commonMembersStr);
            List<LinkedList<String>> dataList = (List<LinkedList<String>>) ObjectSerialUtil.deSerializedBytes(dataListStr);

            // An empty commonMembers map is still passed on, because writeToExcel uses its size to
            // choose the merge layout. Missing header rows or body rows instead stop the export
            // with a tip.
            if (commonHeaders == null || commonHeaders.isEmpty() ||
                    dataList == null || dataList.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("没有可导出的数据", "ExamineReportDetailPlugin_8", "epm-eb-common", new Object[0]));
                return;
            } else {
                //获取导出excel文件名称
                String fileName = ResManager.loadKDString("勾稽检查报告明细-导出数据", "ExamineReportDetailPlugin_9", "epm-eb-formplugin", new Object[0]);
                writeToExcel(commonHeaders, commonMembers, dataList, fileName);
            }
        }
    }

    /**
     * 字符数据，根据规则导出excel
     *
     * @param commonHeaders
     * @param commonMembers
     * @param dataList
     * @param fileName
     */
    private void writeToExcel(List<LinkedList<String>> commonHeaders, Map<String, String> commonMembers,
                              List<LinkedList<String>> dataList, String fileName) {

        // Writes one sheet. Rows 0 and 1 hold the headers, and dataList row i goes to sheet row i
        // + 2. Columns 0 to 3 carry the left value, left note, right value and right note. Columns
        // from 4 onward carry member names, and only the last row of each entry group has them.
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet xssfSheet = workBook.createSheet();

        // Each style is created once and reused for every cell of its kind, instead of one style
        // per cell.
        XSSFCellStyle headerStyle = getCellStyle(workBook, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);

        //设置表头
        int[] headColArr = new int[]{0, 2, 4};
        //合并单元格的API,从0行，0列，合并到0行，1列
        CellRangeAddress c1 = new CellRangeAddress(0, 0, headColArr[0], 1);
        xssfSheet.addMergedRegion(c1);
        //合并单元格的API,从0行，2列，合并到0行，3列
        CellRangeAddress c2 = new CellRangeAddress(0, 0, headColArr[1], 3);
        xssfSheet.addMergedRegion(c2);
        //合并单元格的API,从0行，4列，合并到0行，最后一个公共维度列
        int detailCellColSize = commonMembers.size() <= 5 && !commonMembers.isEmpty() ? 4 + commonMembers.size() : 10;
        CellRangeAddress c3 = new CellRangeAddress(0, 0, headColArr[2], detailCellColSize - 1);
        // With one dimension the band is a single column. Apache POI refuses a merged region of
        // one cell, so the merge is skipped then.
        if (detailCellColSize - 1 > headColArr[2]) {
            xssfSheet.addMergedRegion(c3);
        }

        //生成表头的第一行
        XSSFRow headerRow0 = xssfSheet.createRow(0);
        List<String> header0 = commonHeaders.get(0);
        int header0Size = header0.size();
        // Each caption of header0 goes to the first column of its merged block through headColArr,
        // so header0 may hold at most three captions.
        for (int i = 0; i < header0Size; i++) {
            XSSFCell cell0 = headerRow0.createCell(headColArr[i], CellType.STRING);
            cell0.setCellValue(header0.get(i));
            cell0.setCellStyle(headerStyle);
        }

        //生成表头的第二行
        XSSFRow headerRow1 = xssfSheet.createRow(1);
        List<String> header1 = commonHeaders.get(1);
        int header1Size = header1.size();
        // Row 1 gets one caption per column with no merging, so its length sets how many columns
        // the header spans.
        for (int i = 0; i < header1Size; i++) {
            XSSFCell cell1 = headerRow1.createCell(i, CellType.STRING);
            cell1.setCellValue(header1.get(i));
            cell1.setCellStyle(headerStyle);
        }

        XSSFCellStyle dataStyle = getCellStyle(workBook, HorizontalAlignment.LEFT, VerticalAlignment.CENTER);
        XSSFCellStyle memberDataStyle = getCellStyle(workBook, HorizontalAlignment.CENTER, VerticalAlignment.CENTER);
        memberDataStyle.setWrapText(true);
        //设置表体数据且合并最后一段
        int preStartRowIndex = 2;//任意一个非空的start 开始行
        int dataSize = dataList.size();
        for (int i = 0; i < dataSize; i++) {
            XSSFRow xssfRow = xssfSheet.createRow(i + 2);
            LinkedList<String> dataRow = dataList.get(i);
            int dataRowSize = dataRow.size();
            //不需要合并单元格部分
            int notMergeColIndex = 0;
            // The first four values are written as left-aligned text; error rows hold only one
            // value and stop after column 0.
            for (; notMergeColIndex < 4 && notMergeColIndex < dataRowSize; notMergeColIndex++) {
                XSSFCell cell = xssfRow.createCell(notMergeColIndex);
                xssfRow.getCell(notMergeColIndex).setCellType(CellType.STRING);
                cell.setCellValue(dataRow.get(notMergeColIndex));
                cell.setCellStyle(dataStyle);
            }

            boolean isMerged = false;
            // Only rows with more than four values reach this loop, which means the sum row of an
            // entry group after buildRowDetailAp appended member names. Example: an entry with two
            // detail rows fills sheet rows 2 to 4, so each member column is merged over rows 2 to
            // 4 and its text is written into row 2.
            for (int colIndex = 4; colIndex < dataRowSize; colIndex++) {
                isMerged = true;
                CellRangeAddress cellMerge;
                // With no common dimensions the row carries a single "--" at column 4, which is
                // spread across columns 4 to 9 to fill the ten-column header band.
                if (commonMembers.isEmpty()) {
                    //合并单元格
                    cellMerge = new CellRangeAddress(preStartRowIndex, i + 2, colIndex, 9);
                    xssfSheet.addMergedRegion(cellMerge);
                } else {
                    //合并单元格
                    cellMerge = new CellRangeAddress(preStartRowIndex, i + 2, colIndex, colIndex);
                    xssfSheet.addMergedRegion(cellMerge);
                }
                XSSFRow mergeCellFirstRow = xssfSheet.getRow(preStartRowIndex);
                // Only the joined sixth member cell contains line breaks, and it grows only when
                // there are more than seven dimensions. The total of (n - 5) * 2 * 256 is divided
                // over the merged rows and set on the current row and the first row. Example: 9
                // dimensions over 3 rows give 2048 in total and 682 per row.
                if (dataRow.get(colIndex).contains("\n") && commonMembers.size() > 7) {
                    int rowMergeSize = (i + 2 - preStartRowIndex) > 0 ? (i + 3 - preStartRowIndex) : 1;
                    int totalHeight = commonMembers.size() > 5 ? ((commonMembers.size() - 5) * 2 * 256) : rowMergeSize * 2 * 256;
                    short cellWidth = (short) (totalHeight / rowMergeSize);
                    //设置合并单元格高度
                    xssfRow.setHeight(cellWidth);
                    mergeCellFirstRow.setHeight(cellWidth);
                }
                // 创建一个合并单元格之后的数据
                XSSFCell mergeCell = mergeCellFirstRow.createCell(colIndex, CellType.STRING);
                mergeCell.setCellValue(dataRow.get(colIndex));
                mergeCell.setCellStyle(memberDataStyle);
            }

            // The start moves only after a row that carried members, so the next entry group
            // starts a fresh merge range.
            if (isMerged) {
                preStartRowIndex = i + 3;
            }
        }

        try {
            // An empty URL sends no download action to the client.
            String url = writeFile(workBook, fileName);
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);//导出urL
            }
        } catch (IOException ex) {
            // I/O failures while writing the workbook are rethrown as a platform system error.
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * 创建excel 单元格的格式
     *
     * @param workBook
     * @param horEnum
     * @param verEnum
     * @return
     */
    private XSSFCellStyle getCellStyle(XSSFWorkbook workBook, HorizontalAlignment horEnum, VerticalAlignment verEnum) {

        XSSFCellStyle cellStyle = workBook.createCellStyle();
        cellStyle.setAlignment(horEnum);
        cellStyle.setVerticalAlignment(verEnum);

        return cellStyle;
    }

    /**
     * Writes the whole workbook into memory, then hands the bytes to the shared temp file cache.
     * The cache returns a download URL for the name with .xlsx added; 10000 is passed as
     * saveAsUrl's last argument.
     */
    public static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {

        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            // Both streams are closed in finally, even when writing or saving throws.
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * 界面的刷新
     */
    private void pageRefresh() {

        // Fails with NumberFormatException if the model id was never cached, so afterCreateNewData
        // must have run first.
        long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        Model model = ModelCacheContext.getOrCreate(modelId).getModelobj();

        // The main and body panels are built fresh on each refresh and pushed to the view at the
        // end.
        FlexPanelAp mainAp = getMainAp();
        FlexPanelAp bodyAp = buildFlexPanelAp("bodydiv", defaultFlexLayouts, leftBorders, new String[]{"100%", ""});

        // 根据结果id，查询result字段JSON格式
        QFilter qf = new QFilter("id", "=", IDUtils.toLong(getPageCache().get("resultid")));
        // Only the result JSON column is used. When no row has that id, the method returns before
        // the view or caches are touched.
        DynamicObject obj = QueryServiceHelper.queryOne("eb_examineresult", "id,createdate,result", qf.toArray());
        if (obj == null) {
            return;
        }

        ExamineCheckResult checkResult = JSONObject.parseObject(obj.getString("result"), ExamineCheckResult.class);
        List<ExamineResult> results = checkResult.getResults();
        if (results != null && !results.isEmpty()) {
            //对勾稽检测结果去重
            results = results.stream().distinct().collect(Collectors.toList());
            List<ExamineResult> curExamineResults = new ArrayList<>(16);
            if (results != null && !results.isEmpty()) {

                // The selected key is matched as text: a result is kept when both its report id
                // and its examine id occur as substrings of the key.
                String curReportExamineId = getPageCache().get(CUR_REPORT_EXAMINE_ID);
                for (ExamineResult tempResult : results) {
                    if (curReportExamineId.contains(String.valueOf(tempResult.getReportId())) &&
                            curReportExamineId.contains(String.valueOf(tempResult.getExamineId()))) {
                        curExamineResults.add(tempResult);
                    }
                }
            }

            // Collects one list of strings per export row, in the same order the panels are added
            // to the body.
            List<LinkedList<String>> exportDatas = new LinkedList<>();
            for (ExamineResult curExamineResult : curExamineResults) {

                if (curExamineResult.getCause() != null && !curExamineResult.getCause().isEmpty()) {
                    //检测结果中包含“cause”，表示该勾稽关系对应的报表数据无法取值
                    FlexPanelAp errorAp = buildFlexPanelAp("errorPanel", defaultLabelLayouts, rightBottomBorders, new String[]{"50%", "50px"});
                    String name = ((curExamineResult.getCause() != null) && (curExamineResult.getCause().get("msg") != null)) ?
                            String.valueOf((Object) curExamineResult.getCause().get("msg")) :
                            ResManager.loadKDString("未查询到该勾稽关系对应的报表数据", "ExamineReportDetailPlugin_10", "epm-eb-formplugin", new Object[0]);
                    LabelAp errorLabel = buildLabelAp("errorInfoLabel", name, false);
                    errorAp.getItems().add(errorLabel);
                    bodyAp.getItems().add(errorAp);

                    LinkedList<String> rowDatas = new LinkedList<>();
                    rowDatas.add(name);
                    exportDatas.add(rowDatas);
                } else {
                    //检测结果中没有“cause”，表示该勾稽关系对应的报表数据可以取值

                    //移除模型上不需要的维度
                    buildCommonHeader(model, curExamineResult);
                    buildRowDetailAp(bodyAp, model, curExamineResult, exportDatas);
                }
            }
            // The caches are written only when the result has entries; they hold everything
            // exportData needs.
            getPageCache().put(COMMONDIM_HEADERS, ObjectSerialUtil.toByteSerialized(headers));
            getPageCache().put(COMMONDIM_MEMBERS, ObjectSerialUtil.toByteSerialized(commonDims));
            getPageCache().put(REPORTS_DETAIL_CACHE, ObjectSerialUtil.toByteSerialized(exportDatas));
        }
        mainAp.getItems().add(bodyAp);
        // Replaces the client's bodyflex container with the panels built above.
        this.getView().updateControlMetadata(mainAp.getKey(), mainAp.createControl());
    }

    @Override
    public void onCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e) {
        super.onCreateDynamicUIMetas(e);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs exampleCustomArgs) {
        super.loadCustomControlMetas(exampleCustomArgs);
    }

    /**
     * 获取FlexPanelAp群组对象
     * 主容器，纵向布局
     *
     * @return
     */
    private FlexPanelAp getMainAp() {
        // Vertical stack that stretches its children across the width; its key bodyflex is the
        // control pageRefresh replaces.
        FlexPanelAp bodyAp = new FlexPanelAp();
        bodyAp.setKey("bodyflex");
        bodyAp.setDirection("column");
        bodyAp.setJustifyContent("default");
        bodyAp.setAlignItems("stretch");
        return bodyAp;
    }

    /**
     * 设置公共维度容器的布局方式
     *
     * @return
     */
    private FlexPanelAp getCommonHeaderAp() {
        // Horizontal row of header boxes under the key commonheader; each box takes its width from
        // widthList.
        FlexPanelAp bodyAp = new FlexPanelAp();
        bodyAp.setKey("commonheader");
        bodyAp.setDirection("row");
        bodyAp.setJustifyContent("default");
        bodyAp.setAlignItems("default");
        return bodyAp;
    }

    private void setLayout(FlexPanelAp ap, String[] layouts) {
        // layouts must hold at least three entries: direction, justify-content and align-items, in
        // that order.
        ap.setDirection(layouts[0]);
        ap.setJustifyContent(layouts[1]);
        ap.setAlignItems(layouts[2]);
    }

    /**
     * 设置四条边的边框
     *
     * @param style
     * @param borders
     */
    private void setBorder(Style style, String[] borders) {
        // Entries are read as top, right, bottom, left, which is the order every border array in
        // this class follows.
        Border border = new Border();
        border.setTop(borders[0]);
        border.setRight(borders[1]);
        border.setBottom(borders[2]);
        border.setLeft(borders[3]);
        style.setBorder(border);
    }

    /**
     * 构建详细数据的展示
     *
     * @param bodyAp
     * @param model
     * @param curExamineResult
     * @param exportDatas
     */
    private void buildRowDetailAp(FlexPanelAp bodyAp, Model model, ExamineResult curExamineResult, List<LinkedList<String>> exportDatas) {

        // getScriptMap rewrites expre in place, replacing each member, member group and number
        // with a named placeholder, so the toString calls below see those names. Reversing the
        // order would leave no names to collect. Example: a left side m1 + 5 and right side m2
        // become A + B and C, with A, B and C mapped to the original parts.
        IExpress expre = ExamineServiceHelper.switchFormulaStr2Express(curExamineResult.getExamineFormula());
        Map<String, IExpress> expreMap = getScriptMap(expre);
        List<String> leftElementChars = getLeftOrRightElementSize(expre.toString(), true);
        List<String> rightElementChars = getLeftOrRightElementSize(expre.toString(), false);
        List<ExamineResultEntry> entrys = curExamineResult.getEntrys();
        // A result without entries adds no panels and no export rows.
        if (entrys == null || entrys.isEmpty()) {
            return;
        }
        //勾稽关系的过程值可能会重复，所以最好展示的详细页面中需要进行去重
        entrys = entrys.stream().distinct().collect(Collectors.toList());
        //对行控件编号进行计数
        int index = 0;

        for (ExamineResultEntry entry : entrys) {

            // Each entry becomes one row panel split into 30% left side, 30% right side and 40%
            // member names; index keeps each row's control keys distinct.
            FlexPanelAp rowAp = buildFlexPanelAp("rowdiv" + index, defaultFlexLayouts, leftBorders, new String[]{"100%", ""});
            //创建一个左半边的横向容器
            FlexPanelAp rowLeftAp = buildFlexPanelAp("rowleftflex" + index, new String[]{"row", "default", "stretch"}, null, new String[]{"30%", ""});
            //创建一个右半边的横向容器
            FlexPanelAp rowRightAp = buildFlexPanelAp("rowrightflex" + index, defaultFlexLayouts, null, new String[]{"30%", ""});
            //创建第三部分横向容器
            FlexPanelAp rowMemberAp = buildFlexPanelAp("rowMemberAp" + index, defaultFlexLayouts, null, new String[]{"40%", ""});

            // The entry's data is keyed by the same placeholder names that getScriptMap assigned.
            Map<String, BgData> data = entry.getData();

            List<LinkedList<String>> rowLeftDatas = buildFormulaDetailAp("left" + index, model, rowLeftAp, expreMap, leftElementChars, data);
            List<LinkedList<String>> rowRightDatas = buildFormulaDetailAp("right" + index, model, rowRightAp, expreMap, rightElementChars, data);

            //导出数据
            int rowLeftSize = rowLeftDatas.size();
            int rowRightSize = rowRightDatas.size();

            // The shorter side is padded with blank value/note cells on screen and with two empty
            // strings per missing line in the export, so every export row has four values.
            // Example: with three left elements and one right, the first row pairs left and right,
            // and the second and third rows each end with two empty strings.
            if (rowLeftSize > rowRightSize) {
                addNullDetailAp("null" + index, rowRightAp, rowLeftSize - rowRightSize);

                for (int i = 0; i < rowLeftSize; i++) {
                    LinkedList<String> rowData = new LinkedList<>();
                    rowData.addAll(rowLeftDatas.get(i));
                    if (rowRightSize > i) {
                        rowData.addAll(rowRightDatas.get(i));
                    } else {
                        rowData.add("");
                        rowData.add("");
                    }
                    exportDatas.add(rowData);
                }
            } else if (rowLeftSize < rowRightSize) {
                addNullDetailAp("empty" + index, rowLeftAp, rowRightSize - rowLeftSize);
                for (int i = 0; i < rowRightSize; i++) {
                    LinkedList<String> rowData = new LinkedList<>();
                    if (rowLeftSize > i) {
                        rowData.addAll(rowLeftDatas.get(i));
                    } else {
                        rowData.add("");
                        rowData.add("");
                    }
                    rowData.addAll(rowRightDatas.get(i));
                    exportDatas.add(rowData);
                }
            } else {
                for (int i = 0; i < rowRightSize; i++) {
                    LinkedList<String> rowData = new LinkedList<>();
                    rowData.addAll(rowLeftDatas.get(i));
                    rowData.addAll(rowRightDatas.get(i));
                    exportDatas.add(rowData);
                }
            }

            //构建勾稽关系左右计算结果合计model
            LinkedList<String> rowLeftSum = buildSumAp(rowLeftAp, "left" + index, entry.getLeft());
            LinkedList<String> rowRightSum = buildSumAp(rowRightAp, "right" + index, entry.getRight());
            LinkedList<String> rowData = new LinkedList<>();
            rowData.addAll(rowLeftSum);
            rowData.addAll(rowRightSum);
            exportDatas.add(rowData);

            //构建公共维度信息成员展示
            LinkedList<String> rowCommonDimMember = buildMemberDetailAp(rowMemberAp, model, data);

            //序号加1
            index++;

            // Member names are appended to the sum row just added, so it is the only row of the
            // group with values past column 3. writeToExcel relies on this to merge them down over
            // the group.
            if (exportDatas.size() > 0) {
                LinkedList<String> rowLast = exportDatas.get(exportDatas.size() - 1);
                rowLast.addAll(rowCommonDimMember);
            }

            rowAp.getItems().add(rowLeftAp);
            rowAp.getItems().add(rowRightAp);
            rowAp.getItems().add(rowMemberAp);
            bodyAp.getItems().add(rowAp);
        }
    }

    /**
     * 获取公共维度，去除方案和流程
     */
    private void buildCommonHeader(Model model, ExamineResult curExamineResult) {

        //不展示两个维度
        model.getDimensions().forEach((key, dim) -> {
            //通过有限符号枚举去除方案和流程
            if (!hideDimentionNumber.contains(dim.getNumber())) {
                // Every call re-puts all model dimensions except the hidden ones; putting a key
                // that is already present keeps its place in the order.
                commonDims.put(dim.getNumber(), dim.getName());
            }
        });

        // The formula is parsed and renamed again to find a member group. Dimensions fixed by that
        // group are dropped from the common set. Only the first MemberGroupExpr met while
        // iterating the HashMap is examined, in the map's order rather than the formula's.
        IExpress expre = ExamineServiceHelper.switchFormulaStr2Express(curExamineResult.getExamineFormula());
        Map<String, IExpress> expreMap = getScriptMap(expre);
        MemberGroupExpr curExpre = null;
        for (IExpress value : expreMap.values()) {
            if (value instanceof MemberGroupExpr) {
                curExpre = (MemberGroupExpr) value;
                break;
            }
        }
        if (curExpre != null) {
            List<MemberExpr> memberExprs = curExpre.getMembers();
            for (MemberExpr memberExpr : memberExprs) {
                // A dimension is removed only when the referenced member number exists among that
                // dimension's members.
                Dimension curDimension = model.getDimension(memberExpr.getDimNumber());
                List<Member> members = curDimension.getAllMembers();
                for (Member member : members) {
                    if (memberExpr.getNumber().equals(member.getNumber())) {
                        if (!commonDims.isEmpty()) {
                            commonDims.remove(curDimension.getNumber());
                        }
                        break;
                    }
                }
            }
        }
        //构建公共维度的宽度集合
        buildHeaderWidthList();
        // Header boxes are pushed only when common dimensions remain. With none, the header
        // control is left as it was and header row 1 keeps its placeholders.
        if (!commonDims.isEmpty()) {
            //获取公共维度面板容器
            ContainerAp<Container> commonHeaderAp = (ContainerAp) getCommonHeaderAp();
            //展示公共维度，最多展示前5个维度，第6个展示其它维度
            Iterator<Map.Entry<String, String>> it = commonDims.entrySet().iterator();
            String flexPrefix = "commondimflex";
            String labelPrefix = "commondim";
            List<String> header2 = headers.get(1);
            // header2 is the same list held in headers, so this edit changes the exported header
            // row. The placeholders and any earlier captions are dropped and up to six captions are
            // appended, the sixth always reading the other-dimensions caption.
            header2.removeIf(ele -> "--".equals(ele));
            header2.subList(4, header2.size()).clear();
            // At most six boxes are built. The sixth shows the other-dimensions text in place of
            // the entry's name, though that entry is still consumed. With 8 dimensions, boxes 0 to
            // 4 show names and box 5 reads other dimensions.
            for (int index = 0; it.hasNext() && index <= 5; index++) {
                Map.Entry<String, String> entry = it.next();
                //创建方框
                FlexPanelAp dimFlex = buildFlexPanelAp(flexPrefix + index, defaultLabelLayouts, topRightBottomBorders,
                        new String[]{widthList.get(index), ""});
                LabelAp labelap = buildLabelAp(labelPrefix + index, index == 5 ?
                        ResManager.loadKDString("其它维度", "ExamineReportDetailPlugin_1", "epm-eb-formplugin", new Object[0])
                        : entry.getValue(), false);
                header2.add(index == 5 ?
                        ResManager.loadKDString("其它维度", "ExamineReportDetailPlugin_1", "epm-eb-formplugin", new Object[0])
                        : entry.getValue());
                dimFlex.getItems().add(labelap);
                commonHeaderAp.getItems().add(dimFlex);
            }
            getView().updateControlMetadata(commonHeaderAp.getKey(), commonHeaderAp.createControl());
        }
    }

    /**
     * 构建公共维度的宽度集合,公共维度的数量<=5的情况下平分宽度，公共维度的数量>5的情况下前5个各占15%，第6个占25%
     */
    private void buildHeaderWidthList() {
        // Widths are percentage strings. Example: 3 dimensions give 33% each (integer division,
        // 99% in total), 7 give five 15% and one 25%, and none gives a single 0%.
        widthList.clear();
        int headerSize = commonDims.size();
        if (headerSize == 0) {
            widthList.add("0%");
        } else if (headerSize <= 5) {

            int cellWidth = 100 / headerSize;
            for (int i = 0; i < headerSize; i++) {
                widthList.add(cellWidth + "%");
            }
        } else {
            for (int i = 0; i < 5; i++) {
                widthList.add("15%");
            }
            widthList.add("25%");
        }
    }

    /**
     * Map<dimensionNumber,memberName>
     *
     * @param model
     * @param data
     * @return
     */
    private Map<String, String> getRowMembers(Model model, Map<String, BgData> data) {

        // Only the BgData under key A, the first element key, is read, and its member numbers are
        // used for every common dimension. Dimensions whose member is not found are skipped, so
        // the result can hold fewer entries than commonDims.
        Map<String, String> commonMembers = new LinkedHashMap<>();
        if (data == null || data.isEmpty()) {
            return commonMembers;
        }
        Map<String, String> memberNumbers = data.get("A").getMemberMap();
        for (String dimNumber : commonDims.keySet()) {
            Dimension dimension = model.getDimension(dimNumber);
            Member member = dimension.getMember(memberNumbers.get(dimNumber));
            if (member != null) {
                commonMembers.put(dimension.getNumber(), member.getName());
            }
        }
        return commonMembers;
    }

    /**
     * 增加空白检查取值-数据批注
     *
     * @param suffix
     * @param flexAp
     * @param nullSize
     */
    private void addNullDetailAp(String suffix, FlexPanelAp flexAp, int nullSize) {

        // Adds nullSize blank value/note pairs so both halves of a row panel line up; every pair
        // reuses the same control keys.
        for (int i = 0; i < nullSize; i++) {
            FlexPanelAp valueAp = buildFlexPanelAp("valueflex" + suffix, defaultLabelLayouts, rightBottomBorders, CELL_WIDTH_HEIGHT_ARR);
            LabelAp valueLabel = buildLabelAp("valueLabel" + suffix, "", false);
            valueAp.getItems().add(valueLabel);
            flexAp.getItems().add(valueAp);

            FlexPanelAp annotationAp = buildFlexPanelAp("annotationflex" + suffix, defaultLabelLayouts, rightBottomBorders, CELL_WIDTH_HEIGHT_ARR);
            LabelAp annotationLabel = buildLabelAp("annotationLabel" + suffix, "", false);
            annotationAp.getItems().add(annotationLabel);
            flexAp.getItems().add(annotationAp);
        }
    }

    /**
     * 展示详细数据，勾稽关系过程的左侧或者右侧
     *
     * @param suffix
     * @param model
     * @param rowHalfAp
     * @param expreMap
     * @param elementChars
     * @param data
     */
    private List<LinkedList<String>> buildFormulaDetailAp(String suffix, Model model, FlexPanelAp rowHalfAp, Map<String, IExpress> expreMap, List<String> elementChars, Map<String, BgData> data) {

        // For each element key, one value cell and one empty note cell are added to the panel.
        // Each pair is also returned as a two-string export row, in the order of elementChars.
        List<LinkedList<String>> rowDatas = new LinkedList<>();
        for (String elementChar : elementChars) {
            LinkedList<String> rowData = new LinkedList<>();
            //创建取值
            FlexPanelAp valueAp = buildFlexPanelAp("valueflex" + suffix, defaultLabelLayouts, rightBottomBorders, CELL_WIDTH_HEIGHT_ARR);
            StringBuilder valueLabelName = new StringBuilder();
            // A member group shows its member names and its data value. For example, members Sales
            // and Actual with value 12.5 give {Sales|Actual}: 12.500000, and a null value shows as
            // 0.000000. A number shows its literal text, and any other element kind leaves the
            // cell empty.
            if (expreMap.get(elementChar) instanceof MemberGroupExpr) {
                valueLabelName.append('{');
                MemberGroupExpr curExpre = (MemberGroupExpr) expreMap.get(elementChar);
                List<MemberExpr> memberExprs = curExpre.getMembers();
                for (MemberExpr memberExpr : memberExprs) {
                    Dimension curDimension = model.getDimension(memberExpr.getDimNumber());
                    List<Member> members = curDimension.getAllMembers();
                    for (Member member : members) {
                        if (memberExpr.getNumber().equals(member.getNumber())) {
                            valueLabelName.append(member.getName()).append('|');
                            break;
                        }
                    }
                }
                if (StringUtils.isNotBlank(valueLabelName.toString())) {
                    // Removes the last character, which is the trailing | separator left by the
                    // loop.
                    valueLabelName.deleteCharAt(valueLabelName.length() - 1);
                    valueLabelName.append("}: ");
                    BigDecimal value = data.get(elementChar).getValue();
                    BigDecimal amount = value == null ? BigDecimal.ZERO : value;
                    valueLabelName.append(amount == null ? "0" : amount.setScale(6, BigDecimal.ROUND_HALF_UP));
                }
            } else if (expreMap.get(elementChar) instanceof NumberExpr) {
                valueLabelName.append(expreMap.get(elementChar).toString());
            }
            LabelAp valueLabel = buildLabelAp("valueLabel" + suffix, valueLabelName.toString(), false);
            valueAp.getItems().add(valueLabel);
            rowHalfAp.getItems().add(valueAp);
            rowData.add(valueLabelName.toString());

            //创建批注
            FlexPanelAp annotationAp = buildFlexPanelAp("annotationflex" + suffix, defaultLabelLayouts, rightBottomBorders, CELL_WIDTH_HEIGHT_ARR);
            String annotationLabelName = "";
            LabelAp annotationLabel = buildLabelAp("annotationLabel" + suffix, annotationLabelName, false);
            annotationAp.getItems().add(annotationLabel);
            rowHalfAp.getItems().add(annotationAp);
            rowData.add(annotationLabelName);
            rowDatas.add(rowData);
        }
        return rowDatas;
    }

    /**
     * 根据要求需要从左侧或者右侧表达式过程的结果下加一层，展示左侧或者右侧表达式过程的合计结果
     *
     * @param rowHalfAp
     * @param suffix
     * @param sum
     */
    private LinkedList<String> buildSumAp(FlexPanelAp rowHalfAp, String suffix, BigDecimal sum) {

        // The sum is shown rounded half up to six decimals inside the localized result text; its
        // note cell is always empty.
        LinkedList<String> rowHalfSum = new LinkedList<>();
        FlexPanelAp valueAp = buildFlexPanelAp("valueflex" + suffix, defaultLabelLayouts, rightBottomBorders, CELL_WIDTH_HEIGHT_ARR);
        BigDecimal amount = sum == null ? BigDecimal.ZERO : sum;
        String calSumStr = ResManager.loadResFormat("计算结果=%1", "ExamineReportDetailPlugin_2", "epm-eb-formplugin", new Object[]{amount == null ? "0" : amount.setScale(6, BigDecimal.ROUND_HALF_UP)});
        LabelAp valueLabel = buildLabelAp("valueLabelSum" + suffix, calSumStr, false);
        valueAp.getItems().add(valueLabel);
        rowHalfAp.getItems().add(valueAp);
        rowHalfSum.add(calSumStr);


        FlexPanelAp annotationAp = buildFlexPanelAp("annotationflex" + suffix, defaultLabelLayouts, rightBottomBorders, CELL_WIDTH_HEIGHT_ARR);
        LabelAp annotationLabel = buildLabelAp("annotationLabelSum" + suffix, "", false);
        annotationAp.getItems().add(annotationLabel);
        rowHalfAp.getItems().add(annotationAp);
        rowHalfSum.add("");
        return rowHalfSum;
    }

    /**
     * 获取勾稽关系左右两侧所有表达式数量
     */
    private List<String> getLeftOrRightElementSize(String expressStr, boolean isLeft) {
        // Parses the renamed formula string and collects the placeholder names of one side, left
        // to right. The root is cast to BinaryExpr, and a null parse result yields null.
        ScriptParseUtils parse = new ScriptParseUtils();
        List<IExpress> expres = parse.prase(expressStr);
        if (expres != null) {
            List<String> elements = new LinkedList<>();
            //expre必定是一个BinaryExpr,键值从A开始
            if (isLeft) {
                getLeftOrRightElements(((BinaryExpr) expres.get(0)).getLeft(), elements);
            } else {
                getLeftOrRightElements(((BinaryExpr) expres.get(0)).getRight(), elements);
            }
            return elements;
        }
        return null;
    }

    /**
     * Walks the tree depth first, left before right, collecting the names of NameExpr leaves;
     * other leaf kinds are skipped. Example: A + B - C yields A, B, C.
     */
    private void getLeftOrRightElements(IExpress expr, List<String> elements) {
        if (expr instanceof NameExpr) {
            elements.add(((NameExpr) expr).getName());
        } else if (expr instanceof BinaryExpr) {
            IExpress left = ((BinaryExpr) expr).getLeft();
            if (left instanceof NameExpr) {
                elements.add(((NameExpr) left).getName());
            } else {
                getLeftOrRightElements(left, elements);
            }
            IExpress right = ((BinaryExpr) expr).getRight();
            if (right instanceof NameExpr) {
                elements.add(((NameExpr) right).getName());
            } else {
                getLeftOrRightElements(right, elements);
            }
        }
    }

    /**
     * 解析左右两边的表达式元素，map<A:1,B：2>
     *
     * @param expr
     * @return
     */
    private Map<String, IExpress> getScriptMap(IExpress expr) {
        // A non-binary root yields an empty map and leaves the expression unchanged.
        Map<String, IExpress> exprMap = new HashMap<>(16);
        if (expr instanceof BinaryExpr) {
            parseScript((BinaryExpr) expr, exprMap);
        }
        return exprMap;
    }

    /**
     * 解析左右两边的表达式元素，1 + 2形式解析为A + B 格式，map<A:1,B：2>
     *
     * @param expr
     * @param exprMap
     */
    private void parseScript(BinaryExpr expr, Map<String, IExpress> exprMap) {
        // Visits the left subtree before the right, so keys are handed out in reading order. Each
        // leaf is replaced in its parent by the NameExpr returned for it.
        if (expr == null || exprMap == null) {
            return;
        }
        if ((expr.getLeft() instanceof BinaryExpr)) {
            parseScript((BinaryExpr) expr.getLeft(), exprMap);
        } else if (expr.getLeft() instanceof MemberGroupExpr) {
            expr.setLeft(parseScript((MemberGroupExpr) expr.getLeft(), exprMap));
        } else if (expr.getLeft() instanceof MemberExpr) {
            expr.setLeft(parseScript((MemberExpr) expr.getLeft(), exprMap));
        } else if (expr.getLeft() instanceof NumberExpr) {
            expr.setLeft(parseScript((NumberExpr) expr.getLeft(), exprMap));
        }
        if (expr.getRight() instanceof BinaryExpr) {
            parseScript((BinaryExpr) expr.getRight(), exprMap);
        } else if (expr.getRight() instanceof MemberGroupExpr) {
            expr.setRight(parseScript((MemberGroupExpr) expr.getRight(), exprMap));
        } else if (expr.getRight() instanceof MemberExpr) {
            expr.setRight(parseScript((MemberExpr) expr.getRight(), exprMap));
        } else if (expr.getRight() instanceof NumberExpr) {
            expr.setRight(parseScript((NumberExpr) expr.getRight(), exprMap));
        }
    }

    /** 将元素按序号键（A、B...）登记到map，并以同名的NameExpr替换 */
    protected IExpress parseScript(NumberExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) return expr;

        // The key comes from the map size before insertion, so successive leaves get consecutive
        // keys, starting at index 0.
        int index = exprMap.size();
        String key = NumberUtils.int2Pos(index);

        exprMap.put(key, expr);
        return new NameExpr(key);
    }

    private IExpress parseScript(MemberExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) return expr;

        // Uses the same numbering as the NumberExpr overload; the three overloads share the map
        // size as one running counter.
        int index = exprMap.size();
        String key = NumberUtils.int2Pos(index);

        exprMap.put(key, expr);
        return new NameExpr(key);
    }

    private IExpress parseScript(MemberGroupExpr expr, Map<String, IExpress> exprMap) {
        if (expr == null || exprMap == null) return expr;

        // The whole group is stored under one key, so its members stay together for
        // buildFormulaDetailAp and buildCommonHeader.
        int index = exprMap.size();
        String key = NumberUtils.int2Pos(index);

        exprMap.put(key, expr);
        return new NameExpr(key);
    }

    /**
     * 构建公共维度信息数据展示
     *
     * @param rowMemberAp
     * @param model
     * @param data
     */
    private LinkedList<String> buildMemberDetailAp(FlexPanelAp rowMemberAp, Model model, Map<String, BgData> data) {
        // Returns the member texts for the export row: up to five single names, then one entry
        // joining all remaining names with line breaks.
        LinkedList<String> rowCommonDimMember = new LinkedList<>();
        if (!commonDims.isEmpty()) {
            //获取勾稽关系中s左右两侧的維度信息
            Map<String, String> commonMembers = getRowMembers(model, data);

            //展示公共维度的控件
            Iterator<Map.Entry<String, String>> it = commonMembers.entrySet().iterator();
            int index = 0;

            boolean hasCommonDims = false;
            while (it.hasNext()) {
                hasCommonDims = true;
                // Stops the loop once the combined sixth cell has been built.
                if (index > 5) {
                    break;
                }
                Map.Entry<String, String> entry = it.next();
                String labelName = entry.getValue();

                if (index < 5) {
                    // The first five members each get their own cell, sized to match the header
                    // box above it.
                    FlexPanelAp memberAp = buildFlexPanelAp(entry.getKey() + "Flex", defaultLabelLayouts, rightBottomBorders, new String[]{widthList.get(index), "100%"});
                    LabelAp labelAp = buildLabelAp(entry.getKey() + "Label", labelName, false);
                    memberAp.getItems().add(labelAp);
                    rowMemberAp.getItems().add(memberAp);
                }
                // From the sixth member on, one cell holds every remaining name as a separate
                // label, and the export text joins them with newlines. Example: with 8 members the
                // sixth cell shows members 6, 7 and 8, and after it the iterator is empty.
                if (index == 5) {
                    LabelAp labelAp;
                    FlexPanelAp memberAp = buildFlexPanelAp(entry.getKey() + "Flex", defaultLabelLayouts, rightBottomBorders, new String[]{widthList.get(5), ""});
                    labelAp = buildLabelAp(entry.getKey() + "Label", labelName, false);
                    memberAp.getItems().add(labelAp);

                    for (int i = index; i < commonMembers.size() - 1; i++) {
                        entry = it.next();
                        labelName += ("\n" + entry.getValue());
                        labelAp = buildLabelAp(entry.getKey() + "Label", entry.getValue(), false);
                        memberAp.getItems().add(labelAp);

                    }
                    rowMemberAp.getItems().add(memberAp);
                }

                rowCommonDimMember.add(labelName);
                index++;
            }
            // Common dimensions exist but none had a member in this row's data, so a single "--"
            // cell is shown instead.
            if (!hasCommonDims) {
                buildEmptyDiv(rowMemberAp, rowCommonDimMember);
            }
            return rowCommonDimMember;
        }
        buildEmptyDiv(rowMemberAp, rowCommonDimMember);

        return rowCommonDimMember;
    }

    /**
     * 结果集为空的情况
     *
     * @param rowMemberAp
     * @param rowCommonDimMember
     */
    private void buildEmptyDiv(FlexPanelAp rowMemberAp, LinkedList<String> rowCommonDimMember) {
        // The current time in milliseconds is appended so that keys from calls at different
        // moments differ.
        FlexPanelAp memberAp = buildFlexPanelAp("NoCommonDim" + System.currentTimeMillis(),
                defaultLabelLayouts, rightBottomBorders, new String[]{"100%", "100%"});
        LabelAp labelAp = buildLabelAp("NoDataLabel" + System.currentTimeMillis(), "--", false);
        memberAp.getItems().add(labelAp);
        rowMemberAp.getItems().add(memberAp);

        // This single "--" value is spread over columns 4 to 9 by writeToExcel when no common
        // dimensions exist.
        rowCommonDimMember.add("--");
    }

    /**
     * 构建flex容器
     *
     * @param key
     * @param layouts
     * @param borders
     * @param widthHeightArr
     * @return
     */
    private FlexPanelAp buildFlexPanelAp(String key, String[] layouts, String[] borders, String[] widthHeightArr) {

        // Every panel wraps its children and centres wrapped lines. Width and height are set only
        // when given, and a border style only when an array is passed.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        //默认一行容放不下换行展示
        flexPanelAp.setWrap(true);
        flexPanelAp.setAlignContent("center");
        setLayout(flexPanelAp, layouts);
        if (widthHeightArr != null) {
            flexPanelAp.setWidth(new LocaleString(widthHeightArr[0]));
            flexPanelAp.setHeight(new LocaleString(widthHeightArr[1]));
        }
        if (borders != null) {
            Style style = new Style();
            setBorder(style, borders);
            flexPanelAp.setStyle(style);
        }
        return flexPanelAp;
    }

    /**
     * 构造文本
     *
     * @param key
     * @param name
     * @param clickAble
     * @return
     */
    private LabelAp buildLabelAp(String key, String name, boolean clickAble) {
        // Labels are black and wrap their text; when clickAble is set they switch to the theme
        // colour with a 5px right margin.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        labelAp.setForeColor("#000000");
        labelAp.setAutoTextWrap(true);
        //设置文字的超链
        if (clickAble) {
            labelAp.setClickable(true);
            labelAp.setForeColor("themeColor");
            Style labelStyle = new Style();
            Margin labelMargin = new Margin();
            labelMargin.setRight("5px");
            labelStyle.setMargin(labelMargin);
            labelAp.setStyle(labelStyle);
        }

        return labelAp;
    }
}
