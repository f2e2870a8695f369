/*
 * Holds the spread manager and template model for a lock pass, and locks the whole value area of
 * the first sheet by setting each cell's locked flag and colors in place. The stop flag and the
 * process id and type are only stored here for callers.
 */
package kd.epm.eb.spread.command.lockcontroller;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class SpreadLockContext {
    private boolean stopcommand = false;
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;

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

    public SpreadLockContext(IEbSpreadManager ebSpreadManager,ITemplateModel templateModel){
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

    public void lockAllData(String foreColor,String backColor){
        // Null colors fall back to the same defaults FixSpreadLockContext uses.
        if (foreColor == null){
            foreColor = "#000000";
        }
        if (backColor == null){
            backColor = "#FFF8E1";
        }
        // Only sheet 0 is locked, whatever other sheets the book holds.
        ISheet sheet = getEbSpreadManager().getEbook().getSheet(0);

        // Loops from the value-area start up to the real maximum, exclusive: with start 3 and a
        // real maximum of 6, rows 3, 4 and 5 are set.
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows();row++){
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols();col ++){
                // Each cell is cast to StyleCell, so every cell in this range must be one.
                StyleCell styleCell = (StyleCell)sheet.getECell(row,col);
                styleCell.setLocked(true);
                styleCell.setForeColor(foreColor);
                styleCell.setBackColor(backColor);
            }
        }

    }
}
