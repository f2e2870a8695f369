/*
 * Extends the base spread manager with one MultiAreaManager for each area of the template.
 * buildReportManager runs the base build first. For each area setting it then resolves the members
 * of every float partition's row and column entries, and builds a manager keyed by the area's
 * start. Those managers answer which area holds a cell and whether any area floats. Variable
 * values come from ReportVarUtil using the process type, model, process and variable flags of the
 * given manager.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.olap.impl.utils.ReportVarUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaManagerStrategy;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * The spread manager of a fixed template: one area manager for each area of the template, and
 * the members each float entry may take.
 */
public class FixSpreadManager extends EbSpreadManager implements AreaManagerStrategy {

    private static final long serialVersionUID = 1L;

    private List<MultiAreaManager> multiAreaManagers = new ArrayList<>();

    @Override
    public void buildReportManager(ITemplateModel templateModel) {
        // The base state is filled first, and each area manager is then built with this manager
        // passed in.
        super.buildReportManager(templateModel);
        // Replaces the list from any earlier build, so building again does not duplicate areas.
        multiAreaManagers = new ArrayList<>();
        for (IMultiAreaSetting setting : templateModel.getAreaRanges()) {
            for (MultiAreaSetting.FloatInfo floatInfo : setting.getFloatInfos()) {
                // A float info without a partition has no entries to resolve.
                if (floatInfo.getPartition() != null) {
                    floatInfo.getPartition().getRowColDimensionEntries().forEach(entry -> resolveEntryMembers(entry, setting.getAreaRangeStart()));
                }
            }
            MultiAreaManager manager = new MultiAreaManager();
            manager.setEbSpreadManager(this);
            manager.setAreaIndex(setting.getAreaRangeStart());
            manager.build(this, setting);
            multiAreaManagers.add(manager);
        }
    }

    @Override
    public Map<String, Map<String, String>> getVarValues(IEbSpreadManager ebSpreadManager) {
        return ReportVarUtil.getVarValues(ebSpreadManager.getProcessType(), ebSpreadManager.getModelid(),
                ebSpreadManager.getProcessId(), ebSpreadManager.getVarFlagStr());
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        // Recreated if null, so callers always get a list they can add to.
        if (multiAreaManagers == null) {
            multiAreaManagers = new ArrayList<>();
        }
        return multiAreaManagers;
    }

    /**
     * The area whose value part holds the cell, or null.
     */
    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        // Areas are checked in build order, and the first whose data sheet contains the cell's
        // relative position wins. For example, relative (2,3) in a 5x4 data sheet matches, and
        // (2,4) does not. Areas without data are passed over.
        for (MultiAreaManager manager : getMultiAreaManager()) {
            AreaInfo areaInfo = manager.getAreaInfo(row, col);
            ISheet dataSheet = manager.getData() == null ? null : manager.getData().getDataSheet();
            if (dataSheet != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0
                    && areaInfo.getRelativerow() < dataSheet.getRealMaxRows() && areaInfo.getRelativecol() < dataSheet.getRealMaxCols()) {
                return areaInfo;
            }
        }
        return null;
    }

    @Override
    public boolean isHasFloat() {
        for (MultiAreaManager manager : getMultiAreaManager()) {
            // A floatonWhere of 0 or 1 counts as floating, and any other value does not.
            if (manager.getFloatonWhere() == 0 || manager.getFloatonWhere() == 1) {
                return true;
            }
        }
        return false;
    }
}
