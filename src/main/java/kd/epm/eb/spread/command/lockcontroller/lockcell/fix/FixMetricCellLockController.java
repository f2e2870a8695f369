/*
 * Locks, area by area on a fixed sheet, each data cell whose metric member has a use set to
 * something other than Prepare. It reads each cell's members through
 * FixRollCellLockController.areaCellMembers and looks up the metric in the model cache.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricUseEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 固定区域单元格锁定类控制: locks the cells of the metrics that are not prepared (a metric whose use
 * is set and is not Prepare is calculated), as FixSheetMetricDimStyleController marks them.
 */
public class FixMetricCellLockController implements ISpreadLockControl {

    private static final String METRIC = SysDimensionEnum.Metric.getNumber();

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager spreadManager = fixSpreadLockContext.getEbSpreadManager();
        IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
        // Falls back to the cache for the model object when the manager holds none.
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        }
        for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
            for (int row = 0; row < area.getRowpartitionDimMems().size(); row++) {
                for (int col = 0; col < area.getColpartitionDimMems().size(); col++) {
                    Map<String, String> members = FixRollCellLockController.areaCellMembers(spreadManager, area, row, col);
                    String number = members.get(METRIC);
                    // A cell with no metric member, or one whose number is not found in the cache,
                    // is left unlocked.
                    Member metric = number == null ? null : modelCache.getMember(METRIC, number);
                    // Use is compared as a string with Prepare's index: an empty use, or one equal
                    // to that index, stays editable, and any other use is locked.
                    if (metric != null && StringUtils.isNotEmpty(metric.getUse()) && !MetricUseEnum.Prepare.getIndex().equals(metric.getUse())) {
                        fixSpreadLockContext.lockRowCol("#000000", "#FFF8E1", row, col, area);
                    }
                }
            }
        }
    }
}
