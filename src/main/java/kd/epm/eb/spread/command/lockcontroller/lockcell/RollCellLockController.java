/*
 * Locks the value-area cells on the first sheet of a dynamic report that fall in a rolled period.
 * rolledPeriods turns each roll configuration that resolves in the model into a RolledPeriods
 * rule, and cellMembers gives each cell's members by dimension number. covers then decides the
 * lock. The two static helpers and RolledPeriods are also used by FixRollCellLockController for
 * fixed sheets.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * On a dynamic sheet, locks the cells of the periods that have rolled: a roll configuration
 * (eb_rollconfig) of the model's rolling version (and data type, when it names one) locks the
 * budget periods that begin before its start period (a budget-period member).
 */
public class RollCellLockController implements ISpreadLockControl {

    @Override
    public void control(SpreadLockContext spreadLockContext) {
        IEbSpreadManager spreadManager = spreadLockContext.getEbSpreadManager();
        List<RolledPeriods> rolled = rolledPeriods(spreadManager);
        // No roll configuration resolved in this model, so no cell can be covered and the sheet is
        // not scanned.
        if (rolled.isEmpty()) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                Map<String, String> members = cellMembers(spreadManager, row, col);
                if (rolled.stream().anyMatch(r -> r.covers(members))) {
                    StyleCell cell = (StyleCell) sheet.getECell(row, col);
                    cell.setLocked(true);
                    cell.setForeColor("#000000");
                    cell.setBackColor("#FFF8E1");
                }
            }
        }
    }

    /** The members of a cell of a dynamic sheet, by dimension number: page, row and column. */
    public static Map<String, String> cellMembers(IEbSpreadManager spreadManager, int row, int col) {
        // Filled in the order page, row, column, so a dimension present in more than one place
        // ends with the column's member. A null page or header member is kept as a null value.
        Map<String, String> members = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            members.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().getNumber());
        }
        spreadManager.getRowpartitionDimMemsByRow(row).forEach((dim, member) -> members.put(dim, member == null ? null : member.getDimMemberNumber()));
        spreadManager.getColpartitionDimMemsByCol(col).forEach((dim, member) -> members.put(dim, member == null ? null : member.getDimMemberNumber()));
        return members;
    }

    /** The roll configurations whose rolling version is a version of the report's model. */
    public static List<RolledPeriods> rolledPeriods(IEbSpreadManager spreadManager) {
        IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
        // Falls back to the cache for the model object when the manager holds none.
        if (modelCache == null) {
            modelCache = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        }
        List<RolledPeriods> rolled = new ArrayList<>();
        // All roll configurations are read with no filter; those whose version or start period is
        // not a member of this model are skipped below.
        for (DynamicObject config : QueryServiceHelper.query("eb_rollconfig", "rollversion,datatype,startdate", new QFilter[0])) {
            Member version = modelCache.getMember(SysDimensionEnum.Version.getNumber(), config.getLong("rollversion"));
            Member startPeriod = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), config.getLong("startdate"));
            // Start stays null, and the configuration is skipped, when the start period is not a
            // member or periodNumberToDate cannot turn its number into a date.
            Date start = startPeriod == null ? null : BgPeriodHelper.periodNumberToDate(startPeriod.getNumber());
            if (version == null || start == null) {
                continue;
            }
            // A datatype of 0 means no data type was chosen, and the rule then covers every data
            // type of the version. An id that is not a member of the model also leaves dataType
            // null.
            Member dataType = config.getLong("datatype") == 0L ? null : modelCache.getMember(SysDimensionEnum.DataType.getNumber(), config.getLong("datatype"));
            rolled.add(new RolledPeriods(version.getNumber(), dataType == null ? null : dataType.getNumber(), start));
        }
        return rolled;
    }

    /** The periods before the start date of a rolling version. */
    public static class RolledPeriods {

        private final String version;

        private final String dataType;

        private final Date start;

        RolledPeriods(String version, String dataType, Date start) {
            this.version = version;
            this.dataType = dataType;
            this.start = start;
        }

        /** Whether a cell with these members lies in a rolled period of the version. */
        public boolean covers(Map<String, String> members) {
            // The version must match, and so must the data type when the rule names one.
            if (!version.equals(members.get(SysDimensionEnum.Version.getNumber()))
                    || dataType != null && !dataType.equals(members.get(SysDimensionEnum.DataType.getNumber()))) {
                return false;
            }
            Date period = BgPeriodHelper.periodNumberToDate(members.get(SysDimensionEnum.BudgetPeriod.getNumber()));
            // The comparison is strictly before: a cell whose period converts to the same date as
            // start is not covered, only earlier ones are. A cell without a budget period, or
            // whose period gives no date, is not covered.
            return period != null && period.before(start);
        }
    }
}
