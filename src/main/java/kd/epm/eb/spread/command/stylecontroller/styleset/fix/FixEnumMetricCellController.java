/*
 * Records which value-area cells of each multi-dimensional area hold enum metrics, adding them to
 * the context's enum cell collection. It first queries eb_enumvalue for ids tied to the model and
 * the metric dimension, and stops if none are found. If the metric sits on the sheet's page view,
 * only the first metric member is checked and every area is marked or none. Otherwise an
 * area-level page-view metric marks its whole area. For the remaining areas, each row or column
 * carrying an enum metric member is marked across the area's full width or height. The context is
 * stored in a field first, because setAllEnumsInArea and getModelCacheHelper read it.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset.fix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 判断各区域中的指标是否为枚举指标，若为枚举指标，则将其所在单元格记录到enumCells中
 */
public class FixEnumMetricCellController implements ISpreadStyleControl {

    /**
     * This is filled by initEnumMetricIDs before isMetricOnPageView or the area loop read it with
     * contains.
     */
    private List<Long> enumMetricIds = null; //枚举指标id列表
    private IModelCacheHelper modelCacheHelper = null;

    private FixSpreadStyleControlContext styleControlContext = null;

    @Override
    public void controlFix(FixSpreadStyleControlContext styleControlContext) {
        this.styleControlContext = styleControlContext;

        // When the query finds no ids nothing can be an enum metric, so no cells are recorded.
        if (!initEnumMetricIDs(styleControlContext))
            return;

        if (isMetricOnPageView(styleControlContext))
            return;
        Long memId  = null;
        // This caches metric number to member id across all areas in this call, so each number is
        // looked up in the model cache only once.
        Map<String,Long> memNumAndIds = new HashMap<>(16);
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {   //遍历所有多维区域
            PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());

            if (apvd != null && apvd.getNumber() != null) {//只有一个指标成员： 从页面成员上判断指标是否为枚举
                memId =memNumAndIds.get(apvd.getNumber());
                if(memId == null) {
                    memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), apvd.getNumber()).getId();
                    memNumAndIds.put(apvd.getNumber(), memId);
                }

                if (enumMetricIds.contains(memId)){//判断指标是否为枚举
                    // 如果当前区域页面成员是枚举指标，整个区域都记为枚举单元格
                    setAllEnumsInArea(multiAreaManager);
                    continue;
                }
            }


            // These offsets convert area-relative partition indexes into sheet coordinates.
            int rowStartPoint = multiAreaManager.getValueAreaStart().getData_row_start();
            int colStartPoint = multiAreaManager.getValueAreaStart().getData_col_start();
            if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) { //指标在行
                List<List<CellDimMember>> rowpartitionDimMems = multiAreaManager.getRowpartitionDimMems();
                if(rowpartitionDimMems != null) {
                    //每个元素为区域中一行上所有行分割维的成员
                    for (int i = 0; i < rowpartitionDimMems.size(); i++) {
                        if (rowpartitionDimMems.get(i) == null) continue;
                        for (CellDimMember cellDimMember : rowpartitionDimMems.get(i)) {
                            if (cellDimMember == null || !cellDimMember.isMetric()) continue;
                            memId =memNumAndIds.get(cellDimMember.getDimMemberNumber());
                            if(memId == null) {
                                memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber()).getId();
                                memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                            }
                            // For a metric in area row i, one cell is added per column partition
                            // entry. For example, with a row start of 3, a column start of 2, i =
                            // 1 and four column entries, the cells are (4,2) to (4,5).
                            if (enumMetricIds.contains(memId)) {
                                for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                                    styleControlContext.getEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                                }
                            }
                        }
                    }
                }
            }else if(multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())){//指标在列
                List<List<CellDimMember>> colpartitionDimMems = multiAreaManager.getColpartitionDimMems();
                if(colpartitionDimMems != null) {
                    //每个元素为区域中一列上所有列分割维的成员
                    for (int i = 0; i < colpartitionDimMems.size(); i++) {
                        if (colpartitionDimMems.get(i) == null) continue;
                        for (CellDimMember cellDimMember : colpartitionDimMems.get(i)) {
                            if (cellDimMember == null || !cellDimMember.isMetric()) continue;
                            memId =memNumAndIds.get(cellDimMember.getDimMemberNumber());
                            if(memId == null) {
                                memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber()).getId();
                                memNumAndIds.put(cellDimMember.getDimMemberNumber(), memId);
                            }
                            // Here the roles are swapped: metric column i yields one cell per row
                            // partition entry, at row j plus the row start and column i plus the
                            // column start.
                            if (enumMetricIds.contains(memId)) {
                                for (int j = 0; j < multiAreaManager.getRowpartitionDimMems().size(); j++) {
                                    styleControlContext.getEnumCells().add(new ECell(j + rowStartPoint, i + colStartPoint));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean initEnumMetricIDs(FixSpreadStyleControlContext styleControlContext) {

        // Rows of eb_enumvalue are filtered by the spreadsheet's model id and the metric dimension
        // id, and their id column is collected.
        QFilter qFilter = new QFilter("model", "=", styleControlContext.getEbSpreadManager().getModelobj().getId());
        QFilter qFilter1 = new QFilter("dimid", "=", styleControlContext.getEbSpreadManager().getModelCacheHelper().getDimension(SysDimensionEnum.Metric.getNumber()).getId());

        DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "id,enumnumber", new QFilter[]{qFilter, qFilter1});
        enumMetricIds = docs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

        return enumMetricIds != null && enumMetricIds.size() > 0 ;
    }

    /**
     * 判断指标是否在页面上，在页面上且为枚举指标时，所有区域都记为枚举单元格
     * @param styleControlContext
     * @return
     */
    private boolean isMetricOnPageView(FixSpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        PageViewDimMember pageViewDimMember = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember == null)
            return false;

        Long memId = null;
        // Only the first element of the metric dimension's member set is checked, and set
        // iteration order decides which one that is. With no members memId stays null, contains
        // returns false, and the method returns true without marking any cell.
        Set<String> mems = ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
        if (mems != null && mems.size() > 0) {
            memId = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), mems.iterator().next()).getId();
        }

        // Whenever the page-view metric exists this method returns true, so controlFix skips the
        // per-area pass whether or not anything was marked.
        if (!enumMetricIds.contains(memId))
            return true;

        List<MultiAreaManager> multiAreaManagers = styleControlContext.getEbSpreadManager().getMultiAreaManager();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            setAllEnumsInArea(multiAreaManager);
        }

        return true;
    }

    /**
     * 指定区域内的单元格全部记为枚举单元格
     * @param multiAreaManager
     */
    private void setAllEnumsInArea(final MultiAreaManager multiAreaManager) {
        if (multiAreaManager != null) {
            int rowStartPoint = multiAreaManager.getValueAreaStart().getData_row_start();
            int colStartPoint = multiAreaManager.getValueAreaStart().getData_col_start();
            // Marks the full grid of row partition count by column partition count, offset by the
            // area's data start. It adds cells to the context field set in controlFix.
            for (int i = 0; i < multiAreaManager.getRowpartitionDimMems().size(); i++) {
                {
                    for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
                        styleControlContext.getEnumCells().add(new ECell(i + rowStartPoint, j + colStartPoint));
                    }
                }
            }
        }
    }

    /**
     * The helper is resolved lazily and cached. It prefers the spread manager's helper and falls
     * back to ModelCacheContext.getOrCreate with the model id. It needs styleControlContext to be
     * set, which controlFix does first.
     */
    public IModelCacheHelper getModelCacheHelper(){
        if(modelCacheHelper != null)
            return modelCacheHelper;
        if(modelCacheHelper == null)
            modelCacheHelper = styleControlContext.getEbSpreadManager().getModelCacheHelper();
        if(modelCacheHelper == null)
            modelCacheHelper = ModelCacheContext.getOrCreate(styleControlContext.getEbSpreadManager().getModelobj().getId());

        return  modelCacheHelper;
    }

}
