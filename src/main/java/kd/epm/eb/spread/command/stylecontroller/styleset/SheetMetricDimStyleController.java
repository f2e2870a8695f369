/*
 * Applies number formats, alignment, locking and background colors to the value area of the first
 * sheet, choosing each style from the data type of a metric member. control first loads any
 * per-metric formats from the template model. If the metric sits on the page view, the whole value
 * area gets one style and processing stops. Otherwise the first metric member on each row or
 * column is mapped to a style. Rows or columns that share an equal style key are grouped, and
 * resolveRowColStyle then paints whole rows or columns.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.olap.impl.utils.TemplateVarCommonUtil;

/**
 * @description: 指标设置样式
 */
public class SheetMetricDimStyleController implements ISpreadStyleControl {

    //特殊指标的样式
    private List<MetricCellStyleInfo> metricCellStyleInfos = null;

    /**
     * Only one of the rows and cols maps is filled, depending on which axis carries the metric
     * dimension. The empty map makes its resolveRowColStyle call return at once, so both calls can
     * run unconditionally.
     */
    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        // This must run before any style is computed, because getSpecialCellStyleInfoByMetric
        // reads metricCellStyleInfos when it looks up per-metric number formats.
        initMetricCellStyleInfos(styleControlContext);
        //先判断是否为单指标展示
        if (isMetricOnPageView(styleControlContext)) {
            // The page-view branch has already styled every value row, so the per-row and
            // per-column pass is skipped.
            return;
        }
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        Map<CellStyleInfo, List<Integer>> rows = new HashMap<>();
        Map<CellStyleInfo, List<Integer>> cols = new HashMap<>();
        //检查指标在行还是列
        if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
            //指标在行
            checkRowColIsNumber(ebSpreadManager.getRowpartitionDimMems(), rows);
        } else {
            // If the metric is not among the row partition dimensions it is assumed to be on the
            // columns. When it is on neither, this still scans the column members and simply finds
            // no metric.
            checkRowColIsNumber(ebSpreadManager.getColpartitionDimMems(), cols);
        }
        //指标在行，按行遍历行
        resolveRowColStyle(rows, ebSpreadManager, styleControlContext, true);
        resolveRowColStyle(cols, ebSpreadManager, styleControlContext, false);
    }

    /**
     * 设置行、列或者区域上其他坐标值单元格
     *
     * @param rows
     * @param ebSpreadManager
     * @param styleControlContext
     * @param isrow true:按行设置；false:按列设置
     */
    private void resolveRowColStyle(Map<CellStyleInfo, List<Integer>> rows, IEbSpreadManager ebSpreadManager, SpreadStyleControlContext styleControlContext, boolean isrow) {
        // An empty map means the metric is not on this axis.
        if (rows.size() == 0) {
            return;
        }
        // Styling always targets sheet 0. The entry key is the style and the value holds row
        // indexes when isrow is true, or column indexes otherwise.
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        for (Map.Entry<CellStyleInfo, List<Integer>> rowinfo : rows.entrySet()) {
            List<Integer> rowlist = rowinfo.getValue();//存的是行或者列
            CellStyleInfo cellStyleInfo = rowinfo.getKey();//样式
            boolean isLock = cellStyleInfo.isL();
            // A style without a background color falls back to white, so unlocked cells get an
            // explicit background every time.
            String bkc = StringUtils.isNotEmpty(cellStyleInfo.getBkc()) ? cellStyleInfo.getBkc() : "#FFFFFF";
            for (Integer rowcol : rowlist) {
                if (isrow) {
                    // For a row, every column from the value-area start up to, but not including,
                    // getRealMaxCols is styled. Header columns to the left are left alone.
                    for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(rowcol, col);
                        styleCell.setFormatter(cellStyleInfo.getFm());
                        styleCell.sethAlign(cellStyleInfo.getHa());
                        // The formatter and alignment are always overwritten. Lock state and
                        // background are applied only to cells not already locked, so an earlier
                        // lock and its color survive this pass.
                        if (!styleCell.isLocked()) {  //已锁定的单元格不覆盖
                            styleCell.setLocked(isLock);
                            styleCell.setBackColor(bkc);
                        }
                    }
                } else {
                    // For a column, every row from the value-area start up to getRealMaxRows is
                    // styled, mirroring the row loop.
                    for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
                        StyleCell styleCell = (StyleCell) sheet.getECell(row, rowcol);
                        styleCell.setFormatter(cellStyleInfo.getFm());
                        styleCell.sethAlign(cellStyleInfo.getHa());
                        if (!styleCell.isLocked()) {
                            styleCell.setLocked(isLock);
                            styleCell.setBackColor(bkc);
                        }
                    }
                }
            }
        }
    }

    /**
     * @description: 按每行或每列上第一个Metric成员，记录行、列号及样式
     * @return: void
     */
    private void checkRowColIsNumber(List<List<CellDimMember>> partitionDimMems, Map<CellStyleInfo, List<Integer>> rowcols) {
        // The index into partitionDimMems is stored directly as the row or column number. Null or
        // empty entries are skipped, so that index gets no metric style.
        for (int rowcol = 0; rowcol < partitionDimMems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = partitionDimMems.get(rowcol);
            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                continue;
            }
            for (CellDimMember cellDimMember : cellDimMembers) {
                if (cellDimMember.isMetric()) {
                    MetricCellDimMember metricCellDimMember = (MetricCellDimMember) cellDimMember;
                    CellStyleInfo cellStyleInfoByDataType = getCellStyleInfoByDataType(metricCellDimMember);
                    addCellStyleInfo(rowcols, cellStyleInfoByDataType, rowcol);
                    // Only the first metric member found on a row or column decides its style. Any
                    // later metric members in the same list are ignored.
                    break;
                }
            }
        }
    }

    /**
     * @param metricCellDimMember
     * @description: 获取cell的样式信息
     */
    public CellStyleInfo getCellStyleInfoByDataType(MetricCellDimMember metricCellDimMember) {
        //日期样式
        CellStyleInfo cellStyleInfo_date = new CellStyleInfo();
        cellStyleInfo_date.setFm("yyyy-MM-dd");
        cellStyleInfo_date.setHa(HorizontalAlignEnum.RIGHT);
        //文本样式
        CellStyleInfo cellStyleInfo_text = new CellStyleInfo();
        cellStyleInfo_text.setFm("@");
        cellStyleInfo_text.setHa(HorizontalAlignEnum.LEFT);
        // A member number recognised as a template variable of the metric dimension always gets
        // the text style, before its data type is looked at.
        if (TemplateVarCommonUtil.checkIsVar(metricCellDimMember.getDimMemberNumber(), SysDimensionEnum.Metric.getNumber())) {
            return cellStyleInfo_text;
        }
        int datatype = metricCellDimMember.getDatatype();
        // The int data type is compared as a string against each enum's index. Currency and
        // non-monetary metrics share the numeric style. An unmatched type gets an empty
        // CellStyleInfo, which resolveRowColStyle paints with a white background.
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(String.valueOf(datatype)) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(String.valueOf(datatype))) {
            return getSpecialCellStyleInfoByMetric(metricCellDimMember);
        } else if (MetricDataTypeEnum.RATE.getIndex().equals(String.valueOf(datatype))) {
            return getSpecialCellStye_percent(metricCellDimMember);
        } else if (MetricDataTypeEnum.DATE.getIndex().equals(String.valueOf(datatype))) {
            return cellStyleInfo_date;
        } else if (MetricDataTypeEnum.TEXT.getIndex().equals(String.valueOf(datatype)) || MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(datatype))) {
            return cellStyleInfo_text;
        }
        return new CellStyleInfo();
    }

    /**
     * @param metricCellDimMember
     * @description: 获取数值型单元格样式
     */
    private CellStyleInfo getSpecialCellStyleInfoByMetric(MetricCellDimMember metricCellDimMember) {
        CellStyleInfo cellStyleInfo_specialnumber = new CellStyleInfo();
        String fm = null;
        String metricNum = metricCellDimMember.getDimMemberNumber();
        // A per-metric format from the template model wins over the defaults. The first entry with
        // a matching metric number and a non-null format is used.
        if (metricCellStyleInfos != null && metricNum != null) {
            for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
                if (metricNum.equals(metricCellStyleInfo.getMetricNumber()) && metricCellStyleInfo.getFm() != null) {
                    fm = metricCellStyleInfo.getFm();
                    break;
                }
            }
        }
        // With no template format, the member number "Amount" gets a whole-number pattern with
        // thousands separators. Every other numeric metric gets two decimal places.
        if (fm == null) {
            //金额类指标设置默认格式
            if ("Amount".equals(metricNum)) {
                fm = "#,##0";
            } else {
                fm = "#,##0.00";
            }
        }

        // A metric whose use value is set and differs from the Prepare index is locked and given a
        // fixed background. An empty use leaves the cell editable.
        if (StringUtils.isNotEmpty(metricCellDimMember.getUse()) && !MetricUseEnum.Prepare.getIndex().equals(metricCellDimMember.getUse())) {
            cellStyleInfo_specialnumber.setBkc("#FFF8E1");
            cellStyleInfo_specialnumber.setL(true);
        }
        cellStyleInfo_specialnumber.setFm(fm);
        cellStyleInfo_specialnumber.setHa(HorizontalAlignEnum.RIGHT);
        return cellStyleInfo_specialnumber;
    }

    /**
     * @param metricCellDimMember
     * @description: 获取百分比单元格样式
     */
    private CellStyleInfo getSpecialCellStye_percent(MetricCellDimMember metricCellDimMember) {
        CellStyleInfo cellStyleInfo_percent = new CellStyleInfo();
        StringBuilder sb = new StringBuilder();
        String decimalnum_str = metricCellDimMember.getDecimalnum();
        // An empty decimal count, or the literal string "null", falls back to two decimals. A
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        if (StringUtils.isEmpty(decimalnum_str) || "null".equals(decimalnum_str)) {
            sb.append("0.00%");
        } else {
            Integer decimalnum = Integer.parseInt(decimalnum_str);

            // The pattern gets one zero per decimal place, so a decimal count of 3 gives "0.000%".
            // A count of 0 or below falls back to "0.00%".
            if (decimalnum > 0) {
                sb.append("0.");
                for (Integer i = 0; i < decimalnum; i++) {
                    sb.append('0');
                }
                sb.append('%');//英文%
            } else {
                sb.append("0.00%");
            }
        }
        cellStyleInfo_percent.setFm(sb.toString());
        cellStyleInfo_percent.setHa(HorizontalAlignEnum.RIGHT);
        // The same locking rule as the numeric style: a non-empty use other than Prepare locks the
        // cell and sets the fixed background.
        if (StringUtils.isNotEmpty(metricCellDimMember.getUse()) && !MetricUseEnum.Prepare.getIndex().equals(metricCellDimMember.getUse())) {
            cellStyleInfo_percent.setBkc("#FFF8E1");
            cellStyleInfo_percent.setL(true);
        }
        return cellStyleInfo_percent;
    }

    /**
     * @param rowcols
     * @param cellStyleInfo
     * @param rowcol
     * @return void
     * @description: 添加行、列号到map中
     */
    private void addCellStyleInfo(Map<CellStyleInfo, List<Integer>> rowcols, CellStyleInfo cellStyleInfo, int rowcol) {
        // Lookups rely on CellStyleInfo's equals and hashCode, so rows whose style objects compare
        // equal share one list.
        List<Integer> rowcol_number = rowcols.get(cellStyleInfo);
        if (rowcol_number == null) {
            rowcol_number = new ArrayList<>();
        }
        rowcol_number.add(rowcol);
        rowcols.put(cellStyleInfo, rowcol_number);
    }

    /**
     * @param styleControlContext
     * @return void
     * @description: 获取特殊指标的样式
     */
    private void initMetricCellStyleInfos(SpreadStyleControlContext styleControlContext) {
        // When the context has no template model the field keeps whatever it held before, which
        // may be the value from an earlier control call on this instance.
        ITemplateModel templateModel = styleControlContext.getTemplateModel();
        if (templateModel != null) {
            metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
        }
    }

    /**
     * Returns true once it has styled the value area for a metric on the page view, which makes
     * control skip the per-axis pass. Returns false when there is no page-view metric.
     */
    private boolean isMetricOnPageView(SpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null) {
            return false;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        // A member is built from the page-view metric number, with its datatype looked up in the
        // manager's map. Its style is chosen by that datatype.
        MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
        metricCellDimMember.setDatatype(ebSpreadManager.getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
        CellStyleInfo cellStyleInfo = getCellStyleInfoByDataType(metricCellDimMember);
        // Every row index from the value-area start up to getRealMaxRows is listed under a single
        // style. The row-wise painter therefore covers the entire value area. For example, a start
        // of 3 and a maximum of 6 lists rows 3, 4 and 5.
        List<Integer> rowList = new ArrayList<>(sheet.getRealMaxRows());
        Map<CellStyleInfo, List<Integer>> rows = new HashMap<>(1);
        rows.put(cellStyleInfo, rowList);
        for (int i = sheet.getValueAreaRowStart(); i < sheet.getRealMaxRows(); i++) {
            rowList.add(i);
        }
        resolveRowColStyle(rows, ebSpreadManager, styleControlContext, true);
        return true;
    }
}
