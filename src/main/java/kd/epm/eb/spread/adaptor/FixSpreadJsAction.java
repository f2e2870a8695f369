/*
 * Handles cell edits and pastes posted from the spreadsheet control for report areas. Each posted
 * cell is trimmed and mapped to its area. Date text is turned into a date serial for DATE-typed
 * metrics, and some amount text is turned into numbers. The value is then offered to the plugin's
 * listener, which may veto or replace it, and written into the area's data sheet model. Float
 * cells are instead grouped per area manager and passed together to AutoFloatHelper, after which
 * the posted row range is cached for refresh. The page cache key isValueUpdate records whether any
 * cell mapped to an area.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.MapUtils;

public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
        super(plugin, spreadkey);
    }

    @Override
    public void cellValueUpdate(SpreadEvent event) {
        IEbSpreadManager spreadManager = null;
        // A report-model plugin without a manager ignores the edit entirely. Other plugins
        // continue with a null manager, which makes every cell skip at the area lookup below.
        if (plugin instanceof IReportModelSupport) {
            spreadManager = IReportModelSupport.class.cast(plugin).getSpreadManager();
            if (spreadManager == null) {
                return;
            }
        }

        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        // The spread's own post data is preferred; the event payload is only a fallback.
        if (data == null) {
            data = event.getPostData();
        }
        boolean valueUpdated = false;
        if (data.getValues() != null) {
            // Trimming in place first means strVal below, used for float cells, also holds trimmed
            // text.
            data.getValues().forEach(v -> {
                if (v.get("v") instanceof String) {
                    // 去除空格
                    v.put("v", v.get("v").toString().trim());
                }
            });
            ISpreadContainer spreadContainer = null;
            Map<MultiAreaManager, List<ECell>> floatPasteCells = new HashMap<>();
            for (LinkedHashMap<String, Object> e : data.getValues()) {
                Object val = e.get("v");
                // The raw text is captured before any conversion, because float cells receive this
                // text rather than the converted value.
                String strVal = val == null ? null : String.valueOf(val);
                // Only null, numbers, strings and characters are processed; any other value type
                // leaves the cell untouched.
                if (!(val instanceof Number) && !(val instanceof String) && !(val instanceof Character) && val != null) {
                    continue;
                }

                AreaInfo areaInfo = null;
                if (spreadManager != null) {
                    areaInfo = spreadManager.getAreaInfoByRowCol((Integer) e.get("r"), (Integer) e.get("c"));
                }
                // A cell outside every area, or with a negative relative row or column, is not
                // written.
                if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
                    continue;
                }
                // Set once any cell maps to an area, even if its edit is later vetoed or
                // unchanged.
                valueUpdated = true;
                if (val instanceof String) {
                    val = val.toString().trim();
                    // A date string is converted only when the cell's metric member has the DATE
                    // data type. Otherwise the text is kept as entered.
                    Date date = StringUtils.isDate((String) val);
                    if (StringUtils.isEmpty((String) val)) {
                        val = null;
                    } else if (date != null) {
                        Map<String, String> memberMapByCell = getMemberMapByCell((Integer) e.get("r"), (Integer) e.get("c"), spreadManager);
                        String metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
                        if (StringUtils.isNotEmpty(metricMember) && spreadManager != null && spreadManager.getModelobj() != null) {
                            Long id = spreadManager.getModelobj().getId();
                            if (id != null && id.longValue() != 0L) {
                                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(id);
                                if (orCreate != null) {
                                    Member member = orCreate.getMember(SysDimensionEnum.Metric.getNumber(), metricMember);
                                    if (member != null && MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype())) {
                                        val = ConvertUtils.convertToOADate(date);
                                    }
                                }
                            }
                        }
                    } else if (isNotSupportExcelFormat((String) val)) {
                        String vdata = removeAmountSign((String) val);
                        boolean isNegative = vdata.startsWith("(");
                        String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
                        if (isNegative) validateData = "-" + validateData;
                        try {
                            val = new BigDecimal(validateData);
                        } catch (Throwable e1) {
                        }
                    }
                }


                // The relative row and column index the area's own data sheet, not the screen
                // grid.
                ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                // Float cells are not written here. Their text is queued for AutoFloatHelper, and
                // a clear also resets the dimension property cells tied to the position.
                if (cell.isFloatCell()) {
                    if (strVal != null) addToFloatCells(areaInfo, cell, floatPasteCells, strVal);
                    clearDimProperty(e, areaInfo.getMultiAreaManager());
                    continue;
                }

                boolean needUpdateUi = false;
                // The event carries the current model value, the converted value and the raw
                // posted value, so the listener can compare all three.
                CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, e.get("v"), cell, areaInfo);
                // Only ISpreadBaseSupport plugins get the event. Cancel wins over a reset value,
                // which wins over forcing null. Each of these means the screen cell now differs
                // from what was typed, so it is refreshed below.
                if (plugin instanceof ISpreadBaseSupport) {
                    SpreadActionListener.class.cast(plugin).cellValueUpdate(cellValueEvent);
                    if (spreadContainer == null) {
                        spreadContainer = ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
                    }
                    if (cellValueEvent.isCancel()) {
                        needUpdateUi = true;
                        val = cell.getValue();
                    } else if (cellValueEvent.getResetValue() != null) {
                        needUpdateUi = true;
                        val = cellValueEvent.getResetValue();
                    } else if (cellValueEvent.isSetValueNull()) {
                        needUpdateUi = true;
                        val = null;
                    }
                }

                // Clearing a cell that held a value queues the key row + separator + col for
                // deletion. Writing into an empty cell removes that same key, so a clear followed
                // by re-entry deletes nothing.
                if (val == null && cell.getValue() != null && spreadManager != null) {
                    areaInfo.getMultiAreaManager().getToDeleteData().add(cell.getRow() + spreadManager.getDeleteSepar() + cell.getCol());
                    if (cell.isFloatCell()) {
                        cell.getUserObject().remove("number");
                        cell.getUserObject().remove("name");
                        cell.getUserObject().remove("simplename");
                    }
                }
                if (val != null && cell.getValue() == null && spreadManager != null) {
                    areaInfo.getMultiAreaManager().getToDeleteData().remove(cell.getRow() + spreadManager.getDeleteSepar() + cell.getCol());
                }
                // 设置值到模型
                cell.setValue(val);
                // A vetoed edit leaves the sheet's changed flag as it was. Any other edit marks
                // the sheet changed, even when the value is identical.
                if (!cellValueEvent.isCancel()) areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                if (spreadContainer != null && needUpdateUi) {
                    // The temporary cell uses screen coordinates but the model's final value, so
                    // the UI shows what was actually stored.
                    ECell tempcell = new ECell();
                    tempcell.setValue(cell.getValue());
                    tempcell.setRow((Integer) e.get("r"));
                    tempcell.setCol((Integer) e.get("c"));
                    spreadContainer.updateCellValue2(Lists.newArrayList(tempcell));
                }
            }

            // Float cells are handled once after the loop, so AutoFloatHelper sees every pasted
            // cell of each area together.
            if (floatPasteCells.size() > 0) {
                IFormView pluginView = plugin.getView();
                IEbSpreadManager spreadManager1 = AbstractReportPlugin.class.cast(plugin).getSpreadManager();
                AutoFloatHelper autoFloatHelper = new AutoFloatHelper(AbstractReportPlugin.class.cast(plugin).getParentPlugin(), pluginView, spreadManager1, AbstractReportPlugin.class
                        .cast(plugin).getspreadContainer());
                autoFloatHelper.autofloatByCtrlVs(floatPasteCells);
                // The refresh range uses the rows of the first and last posted entries, so it
                // depends on the order of entries in the post.
                int startRow = (int) ((LinkedHashMap) data.getValues().get(0)).get("r");
                int endRow = (int) ((LinkedHashMap) data.getValues().get(data.getValues().size() - 1)).get("r");
                AbstractReportPlugin.class.cast(plugin).cacheRefreshRows(startRow, endRow);
            }
        }
        if (valueUpdated) {
            // The updated manager is cached only when at least one cell mapped to an area.
            IReportModelSupport.class.cast(plugin).cacheSpreadManager();
        }
        // Written on every post, including "0", so readers see only this post's outcome.
        plugin.getPageCache().put("isValueUpdate", valueUpdated ? "1" : "0");

    }

    @Override
    public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
        AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row,col);
        Map<String, String> allDimMap = new HashMap<>(16);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }
        Map<String, CellDimMember> rowDimMem = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowDimMem != null && rowDimMem.containsKey(SysDimensionEnum.Metric.getNumber())) {
            CellDimMember cellDimMember = rowDimMem.get(SysDimensionEnum.Metric.getNumber());
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber());
            return allDimMap;
        }
        Map<String, CellDimMember> colDimMem = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if (colDimMem != null && colDimMem.containsKey(SysDimensionEnum.Metric.getNumber())) {
            CellDimMember cellDimMember = colDimMem.get(SysDimensionEnum.Metric.getNumber());
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber());
            return allDimMap;
        }
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (MapUtils.isNotEmpty(pageViewDimMemberMap) && pageViewDimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), pageViewDimMemberMap.get(SysDimensionEnum.Metric.getNumber()).getNumber());
            return allDimMap;
        }
        Map<String, Set<String>> allDimMembers = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        // As a last resort, the first member in the metric's set is taken, in that set's iteration
        // order.
        for (Map.Entry<String, Set<String>> entry : allDimMembers.entrySet()) {
            String dimNumber = entry.getKey();
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                String memNumber = entry.getValue().iterator().next();
                allDimMap.put(dimNumber, memNumber);
            }
        }
        return allDimMap;
    }

    /**
     * Cells are grouped by area manager. The pasted text is stored on the cell under
     * needPasteValue so the floating logic can read it.
     */
    private void addToFloatCells(AreaInfo areaInfo, ECell cell, Map<MultiAreaManager, List<ECell>> floatPasteCells, Object val) {
        List<ECell> cells = floatPasteCells.get(areaInfo.getMultiAreaManager());
        if (cells == null) {
            cells = new ArrayList<>();
            floatPasteCells.put(areaInfo.getMultiAreaManager(), cells);
        }
        cell.setUserObject("needPasteValue", val);
        cells.add(cell);
    }

    protected ISpreadContainer getspreadContainer() {
        return ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
    }

    protected IEbSpreadManager getSpreadManager(){
        return AbstractReportPlugin.class.cast(plugin).getSpreadManager();
    }

    protected SpreadSelector getSpreadSelector() {
        return AbstractReportPlugin.class.cast(plugin).getSpreadSelector();
    }

    protected IFormView getView() {
        return plugin.getView();
    }
    
    /**
     * Acts only when the posted value is null, that is, the cell was cleared.
     */
    private void clearDimProperty(LinkedHashMap<String, Object> e, MultiAreaManager multiAreaManager) {
        if (e.get("v") != null) {
            // 非清空
            return;
        }
        int r = (int) e.get("r");
        int c = (int) e.get("c");
        // A floatonWhere of 0 counts as row partition, and the opposite flag is passed to
        // setCellProperty.
        boolean isRowPartition = multiAreaManager.getFloatonWhere() == 0;
        String dimNum = DimPropertyHelper.getDimNumByPos(multiAreaManager, r, c, isRowPartition);
        ISheet eSheet = multiAreaManager.getData().getDataSheet();
        Map<String, List<PropertyObj>> propertyMap = multiAreaManager.getDimPropertys();
        // Recomputes the property cells for the dimension at this position with no member and
        // pushes any returned cells to the screen.
        List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(r, c, dimNum, null, propertyMap, null, !isRowPartition, eSheet, 1);
        if (propertyCellList != null && propertyCellList.size() > 0) {
            getspreadContainer().updateCellValue2(propertyCellList);
        }
    }
}
