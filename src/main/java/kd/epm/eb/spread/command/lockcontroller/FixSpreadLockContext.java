/*
 * Gathers lock styles for the value areas of a multi-area spread template as AreasStyle objects,
 * each pairing a cell style with a list of cell rectangles, rather than changing cells.
 * lockAllData adds one new style covering the full range of every area. The two lockRowCol methods
 * reuse one style per foreground and background color pair through a map, adding a row, a column
 * or a single cell offset from an area's value-area start. The stop flag and the process id and
 * type are only carried for callers.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixSpreadLockContext {
    private boolean stopcommand = false;
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;
    private List<AreasStyle> areasStyles = new ArrayList<>();

    private Long processId;
    private String processType;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public FixSpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setStopcommand(boolean stopcommand) {
        this.stopcommand = stopcommand;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public void lockAllData(String foreColor,String backColor){
        AreasStyle areasStyle = getAreaStyle(foreColor, backColor);
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()){
            RangeModel rangeModel = multiAreaManager.getAreaRange();
            // Ranges are inclusive, so rows 2 to 5 give 4 rows; CellArea takes start row, start
            // column, row count and column count.
            int rows = rangeModel.getY_end() - rangeModel.getY_start() + 1;
            int cols = rangeModel.getX_end() - rangeModel.getX_start() + 1;
            CellArea cellArea = new CellArea(rangeModel.getY_start(),rangeModel.getX_start(),rows,cols);
            areasStyle.getRange().add(cellArea);
        }
        // Not put into areasStyleMap, so each call adds a separate style even for a repeated color
        // pair, and lockRowCol never adds to it.
        this.areasStyles.add(areasStyle);
    }

    /**
     * Keyed by the colors as passed in, before null defaults apply, so a null color and the
     * explicit default color give different keys and separate styles.
     */
    private Map<String,AreasStyle> areasStyleMap = new HashMap<>();
    public void lockRowCol(String foreColor,String backColor,int rowcol,MultiAreaManager multiAreaManager,boolean isrow){
        AreasStyle areasStyle = areasStyleMap.get(foreColor + "!" + backColor);
        if (areasStyle == null){
            areasStyle = getAreaStyle(foreColor, backColor);
            areasStyles.add(areasStyle);
            areasStyleMap.put(foreColor + "!" + backColor,areasStyle);
        }
        MultiAreaManager.ValueArea  valueAreaPoint = multiAreaManager.getValueAreaStart();
        // Counts run from the value-area start to the area end, inclusive: a row lock spans all
        // value columns, a column lock all value rows.
        int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
        int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;
        CellArea cellArea ;
        if (isrow){
            // rowcol is an offset from the value-area start, not a sheet index; with data start
            // row 4 and rowcol 2, sheet row 6 is locked.
            cellArea = new CellArea(valueAreaPoint.getData_row_start() + rowcol,valueAreaPoint.getData_col_start(),1,cols);
        }else {
            cellArea = new CellArea(valueAreaPoint.getData_row_start(),valueAreaPoint.getData_col_start() + rowcol,rows,1);
        }
        areasStyle.getRange().add(cellArea);
    }


    public void lockRowCol(String foreColor,String backColor,int row,int col,MultiAreaManager multiAreaManager){
        AreasStyle areasStyle = areasStyleMap.get(foreColor + "!" + backColor);
        if (areasStyle == null){
            areasStyle = getAreaStyle(foreColor, backColor);
            areasStyles.add(areasStyle);
            areasStyleMap.put(foreColor + "!" + backColor,areasStyle);
        }
        MultiAreaManager.ValueArea  valueAreaPoint = multiAreaManager.getValueAreaStart();
        // Row and col are offsets from the value-area start, giving a one-by-one area.
        CellArea cellArea = new CellArea(valueAreaPoint.getData_row_start() + row,valueAreaPoint.getData_col_start() + col,1,1);
        areasStyle.getRange().add(cellArea);
    }

    /**
     * Null colors fall back to the fixed defaults below; each call returns a new style with an
     * empty range list for callers to fill.
     */
    public AreasStyle getAreaStyle(String foreColor,String backColor){
        if (foreColor == null){
            foreColor = "#000000";
        }
        if (backColor == null){
            backColor = "#FFF8E1";
        }
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc(backColor);
        cellStyleInfo.setFrc(foreColor);
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        return areasStyle;
    }



}
