/*
 * Builds cell styles for the metric dimension of a fixed spreadsheet template and appends them as
 * AreasStyle entries to the shared style context. controlFix first loads the template's configured
 * metric formats into a field, then handles the case where the metric sits on the sheet's page
 * view by styling every area's whole value region once. Otherwise, for each multi-area manager, it
 * scans the row and column dimension combinations, groups row or column offsets by the style of
 * their first metric member, and turns each group into ranges relative to the value area's start.
 * Format selection depends on the metric's data type, its configured format, its number and its
 * use.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;

/**
 * Excel样式控制器，指标样式控制
 */
public class FixSheetMetricDimStyleController implements ISpreadStyleControl {

    /**
     * Filled by initMetricCellStyleInfos and read by getSpecialCellStyleInfoByMetric; it is only
     * assigned when the template model is present, so otherwise it keeps whatever value an earlier
     * call set, or stays null.
     */
    private List<MetricCellStyleInfo> metricCellStyleInfos=null;//指标样式控制信息

    @Override
    public void controlFix(FixSpreadStyleControlContext styleControlContext) {
        //初始化指标行列标识信息
        initMetricCellStyleInfos(styleControlContext);
        //指标标识维
        //1、判断指标维是否位于页面维
        //是，整个区域只判断样式一次
        if(isMetricOnPageView(styleControlContext))
            return;
        //2、如果不位于页面维
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // Reused for both the row and the column combinations of each area; it is only read right
        // after being assigned.
        List<List<CellDimMember>> partitionDimMems;
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            //定义记录指标行或列的信息
            Map<CellStyleInfo, List<Integer>> rows = new HashMap<>();
            Map<CellStyleInfo, List<Integer>> cols = new HashMap<>();

            //记录指标所在的行或列
            String metric = SysDimensionEnum.Metric.getNumber();
            // Only partitions that actually contain the metric dimension add offsets, so an area
            // with the metric on neither axis leaves both maps empty.
            if(multiAreaManager.getRowpartitionDims().contains(metric)){
                partitionDimMems=multiAreaManager.getRowpartitionDimMems();
                checkRowColIsNumber(partitionDimMems,rows);
            }

            if(multiAreaManager.getColpartitionDims().contains(metric)){
                partitionDimMems=multiAreaManager.getColpartitionDimMems();
                checkRowColIsNumber(partitionDimMems,cols);
            }

            //处理行样式
            resolveRowColStyle(rows,multiAreaManager, styleControlContext,true);

            //处理列样式
            resolveRowColStyle(cols,multiAreaManager,styleControlContext,false);
        }
    }

    /**
     * 初始化指标单元格标识信息
     *
     * @param styleControlContext
     */
    private void initMetricCellStyleInfos(FixSpreadStyleControlContext styleControlContext) {
        // With no template model the stored formats are left untouched, and lookups then fall back
        // to the type-based defaults.
        ITemplateModel templateModel = styleControlContext.getTemplateModel();
        if (templateModel != null)
           this.metricCellStyleInfos=templateModel.getMetricCellStyleInfo();
    }

    /**
     * 判断指标维是否位于页面维，若是则按该指标的样式设置所有区域的数值区域
     *
     * @param styleControlContext
     * @return 返回true，表示指标维位于页面维，样式已设置
     */
    private boolean isMetricOnPageView(FixSpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // Only the sheet-level page view is checked here; a metric placed on an area's own page
        // view is handled later in resolveRowColStyle.
        PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (null == pageViewDimMember)
            return false;

        //处理此类情况
        MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
        // The data type is looked up by metric number; if the map has no entry it stays null and
        // no type-based default matches.
        metricCellDimMember.setDatatype((Integer) ebSpreadManager.getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
        CellStyleInfo cellStyleInfo = getSpecialCellStyleInfoByMetric(metricCellDimMember);
        // One AreasStyle collects a range from every area, so all value regions share a single
        // style.
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<CellArea>());

        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            //取数值区域起点坐标
            MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();
            //计算所占行数、列数
            int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
            int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;

            CellArea cellArea = new CellArea(valueAreaPoint.getData_row_start(), valueAreaPoint.getData_col_start(), rows, cols);
            areasStyle.getRange().add(cellArea);
        }
        // With no areas the range list stays empty and no style is added, yet true is still
        // returned, so the caller still skips the row and column pass.
        if (areasStyle.getRange().size() > 0)
            styleControlContext.getAreasStyles().add(areasStyle);
        return true;
    }

    /**
     * 处理行列样式
     * @param rowsinfos
     * @param multiAreaManager
     * @param styleControlContext
     * @param isrow
     * @return void
     */
    private void resolveRowColStyle(Map<CellStyleInfo, List<Integer>> rowsinfos, MultiAreaManager multiAreaManager,
                                    FixSpreadStyleControlContext styleControlContext, boolean isrow) {
        //取数值区域起点坐标
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        //计算所占行数、列数
        int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
        int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;

        //若区域只有指标【页面|数据|横|纵】标识
        Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
        // An area-level metric overrides the collected offsets: rowsinfos is ignored and the whole
        // value region gets one style.
        if (pageViewDimMemberMap != null && pageViewDimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
            // Only the row call adds the style, so the column call for the same area adds nothing
            // and the region is not styled twice.
            if(isrow){
                PageViewDimMember pageViewDimMember = pageViewDimMemberMap.get(SysDimensionEnum.Metric.getNumber());
                //获取并设置属性
                MetricCellDimMember metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
                metricCellDimMember.setDatatype((Integer) ebSpreadManager.getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(getSpecialCellStyleInfoByMetric(metricCellDimMember));
                areasStyle.setRange(new ArrayList<CellArea>());
                areasStyle.getRange().add(new CellArea(valueAreaPoint.getData_row_start(),valueAreaPoint.getData_col_start(),rows,cols));
                styleControlContext.getAreasStyles().add(areasStyle);
            }

        }else {
            //遍历行信息
            for( Map.Entry<CellStyleInfo,List<Integer>> rowinfo : rowsinfos.entrySet()){
                //获取较上行信息
                List<Integer> rowlist = rowinfo.getValue();
                CellStyleInfo cellStyleInfo = rowinfo.getKey();
                //判断cellStyleInfo最终返回值
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setStyle(cellStyleInfo);
                areasStyle.setRange(new ArrayList<CellArea>());
                //遍历较上行信息
                for (Integer rowcol : rowlist) {
                    //添加区域
                    CellArea cellArea ;
                    if(isrow){
                        // A full-width strip one row high; for example, data rows starting at 5
                        // with offset 2 gives row 7 spanning all cols columns.
                        cellArea =new CellArea(valueAreaPoint.getData_row_start() + rowcol, valueAreaPoint.getData_col_start(), 1, cols);
                    } else {
                        // A full-height strip one column wide, offset from the first data column.
                        cellArea = new CellArea(valueAreaPoint.getData_row_start(), valueAreaPoint.getData_col_start() + rowcol, rows, 1);
                    }
                    areasStyle.getRange().add(cellArea);
                }
                //将结果添加入其中
                styleControlContext.getAreasStyles().add(areasStyle);
            }

        }
    }


    /**
     *  判断是否是数字略缩，每行或列只取第一个指标成员
     * @param partitionDimMems  行或列任意一个组合
     * @param rowcols
     * @return void
     */
    private void checkRowColIsNumber(List<List<CellDimMember>> partitionDimMems,
                                     Map<CellStyleInfo, List<Integer>> rowcols) {
        MetricCellDimMember metricCellDimMember;
        // The loop index is the combination's position in the partition list, which is used
        // directly as the row or column offset.
        for (int rowcol = 0; rowcol < partitionDimMems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = partitionDimMems.get(rowcol);
            // Null or empty combinations are skipped, so their offsets are never styled.
            if (cellDimMembers == null || cellDimMembers.size() == 0) {
                continue;
            }
            for (CellDimMember cellDimMember : cellDimMembers) {
                if (cellDimMember == null || !cellDimMember.isMetric()) {
                    continue;
                }
                metricCellDimMember = (MetricCellDimMember) cellDimMember;
                //设置行列信息
                addCellStyleInfo(rowcols,getCellStyleInfoByDataType(metricCellDimMember),rowcol);
                // Stops after the first metric member, so a combination holding several metrics is
                // styled only by the first one.
                break;
            }
        }
    }

    /**
     * 根据指标数据类型获取单元格样式
     *
     * @param metricCellDimMember
     * @return
     */
    public CellStyleInfo getCellStyleInfoByDataType(MetricCellDimMember metricCellDimMember) {
        // A null data type turns into the text "null" before comparison, so every type check below
        // works on strings.
        String datatype = String.valueOf(metricCellDimMember.getDatatype());
        //判断cellStyleInfo最终返回值
        //设置默认单元格样式
        CellStyleInfo cellStyleInfo_date = new CellStyleInfo();
        cellStyleInfo_date.setFm("yyyy-MM-dd");
        cellStyleInfo_date.setHa(HorizontalAlignEnum.RIGHT);

        CellStyleInfo cellStyleInfo_text = new CellStyleInfo();
        cellStyleInfo_text.setFm("@");
        cellStyleInfo_text.setHa(HorizontalAlignEnum.LEFT);
        //根据不同数据类型设置对应的格式
        if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
            // Currency and non-monetary metrics take the special path, where a configured format,
            // the Amount rule and the lock rule can apply.
            return getSpecialCellStyleInfoByMetric(metricCellDimMember);

        } else if (MetricDataTypeEnum.RATE.getIndex().equals(datatype)) {
            // Rate metrics get a percent format built from their decimal count rather than from
            // the configured format list.
            return getSpecialCellStye_percent(metricCellDimMember);

        } else if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
            return cellStyleInfo_date;

        } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(datatype))) {
            return cellStyleInfo_text;

        } else {
            //添加空的样式
            return new CellStyleInfo();
        }
    }


    /**
     * 特殊财务类型的指标，要设置特殊的格式
     *
     * @param metricCellDimMember 【指标成员】
     * @return 【金额型单元格样式】
     */
    private CellStyleInfo getSpecialCellStyleInfoByMetric(MetricCellDimMember metricCellDimMember) {
        CellStyleInfo cellStyleInfo_specialnumber = new CellStyleInfo();
        String fm = null;
        String metricNum = metricCellDimMember.getDimMemberNumber();
        String datatype = String.valueOf(metricCellDimMember.getDatatype());
        // The first entry with a matching metric number and a non-null format wins; later matches
        // are ignored.
        if (this.metricCellStyleInfos != null && metricNum != null) {
            for (MetricCellStyleInfo metricCellStyleInfo : this.metricCellStyleInfos) {
                if (metricNum.equals(metricCellStyleInfo.getMetricNumber()) && metricCellStyleInfo.getFm() != null) {
                    fm = metricCellStyleInfo.getFm();
                    break;
                }
            }
        }
        //设置默认值(先判断合计，再判断|金额|数量|)
        if (fm == null) {
            // The metric numbered "Amount" is checked before its data type, so it gets
            // whole-number grouping even if its type is rate.
            if("Amount".equals(metricNum))
            {
                fm="#,##0";
            } else if (MetricDataTypeEnum.RATE.getIndex().equals(String.valueOf(metricCellDimMember.getDatatype()))){
                // 设置百分比
                fm="0.00%";
            }
            else {
                // Date, text and enum types return their styles here, before the use check below,
                // so these styles never get the yellow background or the lock.
                if (MetricDataTypeEnum.DATE.getIndex().equals(datatype)) {
                    CellStyleInfo cellStyleInfo_date = new CellStyleInfo();
                    cellStyleInfo_date.setFm("yyyy-MM-dd");
                    cellStyleInfo_date.setHa(HorizontalAlignEnum.RIGHT);
                    return cellStyleInfo_date;
                } else if (MetricDataTypeEnum.TEXT.getIndex().equals(datatype) || MetricDataTypeEnum.ENUM.getIndex().equals(datatype)) {
                    CellStyleInfo cellStyleInfo_text = new CellStyleInfo();
                    cellStyleInfo_text.setFm("@");
                    cellStyleInfo_text.setHa(HorizontalAlignEnum.LEFT);
                    return cellStyleInfo_text;
                } else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(datatype) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatype)) {
                    // A type that matches none of these leaves fm null, and the style then has no
                    // format but is still right-aligned.
                    fm = "#,##0.00";
                }
            }
        }
        //若为非基础指标-淡黄底且锁定
        if (StringUtils.isNotEmpty(metricCellDimMember.getUse()) && !MetricUseEnum.Prepare.getIndex().equals(metricCellDimMember.getUse())) {
            cellStyleInfo_specialnumber.setBkc("#FFF8E1");//淡黄
            cellStyleInfo_specialnumber.setL(true);//锁定
        }
        //设置格式
        cellStyleInfo_specialnumber.setFm(fm);
        cellStyleInfo_specialnumber.setHa(HorizontalAlignEnum.RIGHT);//设置单元格右对齐
        return cellStyleInfo_specialnumber;
    }

    /**
     * 获取百分比型单元格样式
     *
     * @param metricCellDimMember 【指标成员】
     * @return 【百分比型单元格样式】
     */
    private CellStyleInfo getSpecialCellStye_percent(MetricCellDimMember metricCellDimMember) {
        CellStyleInfo cellStyleInfo_percent = new CellStyleInfo();
        StringBuilder sb = new StringBuilder();
        //获取小数位数
        String decimalnum_str = metricCellDimMember.getDecimalnum();
        if(StringUtils.isNotEmpty(decimalnum_str)){
            // A non-numeric decimal count makes parseInt throw a NumberFormatException, which is
            // not caught here.
            Integer decimalnum = Integer.parseInt(decimalnum_str);
            // For example, "3" builds "0.000%", while zero or a negative value falls back to two
            // decimals.
            if(decimalnum > 0){
                sb.append("0.");
                for (Integer i=0;i<decimalnum;i++){
                    sb.append('0');
                }
                sb.append('%');
            }else {
                sb.append("0.00%");
            }
        }else {
            sb.append("0.00%");
        }
        cellStyleInfo_percent.setFm(sb.toString());
        cellStyleInfo_percent.setHa(HorizontalAlignEnum.RIGHT);//设置单元格右对齐

        // The same lock rule as in getSpecialCellStyleInfoByMetric, so rate cells that are not
        // Prepare are also shaded and locked.
        if (StringUtils.isNotEmpty(metricCellDimMember.getUse()) && !MetricUseEnum.Prepare.getIndex().equals(metricCellDimMember.getUse())) {
            cellStyleInfo_percent.setBkc("#FFF8E1");//淡黄
            cellStyleInfo_percent.setL(true);//锁定
        }
        return cellStyleInfo_percent;
    }

    /**
     * 设置行列信息
     * @param rowcols
     * @param cellStyleInfo
     * @param rowcol
     * @return void
     */
    private void addCellStyleInfo(Map<CellStyleInfo, List<Integer>> rowcols,CellStyleInfo cellStyleInfo,int rowcol){
        //判断是否有重复的CellStyleInfo
        List<Integer> rowcol_number= rowcols.get(cellStyleInfo);
        // Get or create the offset list so that equal styles collect into one entry; the put is
        // harmless when the list already exists.
        if(rowcol_number == null){
            rowcol_number = new ArrayList<>();
        }
        rowcol_number.add(rowcol);
        rowcols.put(cellStyleInfo,rowcol_number);
    }
}
