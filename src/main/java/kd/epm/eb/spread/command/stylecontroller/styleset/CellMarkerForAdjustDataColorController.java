/*
 * Finds the cells whose dimension-member combination has a note in eb_approvelnote for the
 * report's process, and gives them the background colour ADJUSTED_COLOR. adjustedKeys queries the
 * notes once per call and collects their memberskey strings. Each cell's key is built the same
 * way: start from the page-view members, overlay the row and then the column partition members,
 * and serialise the map to JSON through toKey. On a dynamic sheet the matching StyleCells are
 * recoloured in place. On a fixed multi-area report, one AreasStyle holding one CellArea per
 * matching cell is added to the context instead.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * Highlights the cells whose values were adjusted: the cells that carry an adjustment note
 * (eb_approvelnote) of the report's process.
 */
public class CellMarkerForAdjustDataColorController implements ISpreadStyleControl {

    /**
     * The same hex string feeds setBackColor on dynamic sheets and the bkc of the fixed-report
     * style, so changing it changes both paths.
     */
    public static final String ADJUSTED_COLOR = "#FFE7BA";

    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        // Only the spread manager is taken from the context; the cells are recoloured directly
        // rather than collected as styles.
        setAlreadyAdjustCellStyle(styleControlContext.getEbSpreadManager());
    }

    /**
     * Colours the adjusted cells of sheet 0 of a dynamic report.
     */
    public void setAlreadyAdjustCellStyle(IEbSpreadManager spreadManager) {
        Set<String> adjustedKeys = adjustedKeys(spreadManager);
        // An empty set, from no notes or no process id, means no cell can match, so the sheet is
        // not scanned at all.
        if (adjustedKeys.isEmpty()) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        // Only sheet 0 is scanned, from the value-area start up to getRealMaxRows and
        // getRealMaxCols exclusive, so header rows and columns are never compared.
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                // The map is rebuilt for every cell because row and column members are written
                // into it. Since put overwrites, a column member replaces a row member of the same
                // dimension, and a row member replaces a page member.
                Map<String, String> members = pageMembers(spreadManager);
                spreadManager.getRowpartitionDimMemsByRow(row).forEach((dim, member) -> members.put(dim, member.getDimMemberNumber()));
                spreadManager.getColpartitionDimMemsByCol(col).forEach((dim, member) -> members.put(dim, member.getDimMemberNumber()));
                if (adjustedKeys.contains(toKey(members))) {
                    ECell cell = sheet.getECell(row, col);
                    // A null or non-StyleCell result fails instanceof and is left uncoloured.
                    if (cell instanceof StyleCell) {
                        ((StyleCell) cell).setBackColor(ADJUSTED_COLOR);
                    }
                }
            }
        }
    }

    /**
     * On a fixed report the adjusted cells of every area get one highlight style.
     */
    @Override
    public void controlFix(FixSpreadStyleControlContext styleControlContext) {
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        Set<String> adjustedKeys = adjustedKeys(spreadManager);
        if (adjustedKeys.isEmpty()) {
            return;
        }
        List<CellArea> ranges = new ArrayList<>();
        for (MultiAreaManager area : spreadManager.getMultiAreaManager()) {
            // The value-area start turns the data sheet's 0-based indexes into sheet coordinates
            // when ranges are recorded.
            MultiAreaManager.ValueArea start = area.getValueAreaStart();
            ISheet dataSheet = area.getData().getDataSheet();
            for (int row = 0; row < dataSheet.getRealMaxRows(); row++) {
                for (int col = 0; col < dataSheet.getRealMaxCols(); col++) {
                    Map<String, String> members = pageMembers(spreadManager);
                    for (Map.Entry<String, CellDimMember> entry : area.getRowpartitionDimMemsByRow(row).entrySet()) {
                        members.put(entry.getKey(), entry.getValue().getDimMemberNumber());
                    }
                    for (Map.Entry<String, CellDimMember> entry : area.getColpartitionDimMemsByCol(col).entrySet()) {
                        members.put(entry.getKey(), entry.getValue().getDimMemberNumber());
                    }
                    if (adjustedKeys.contains(toKey(members))) {
                        // The data-sheet row and column are offset by the area's start. For
                        // example, data row 2 in an area whose value area starts at row 5 is
                        // recorded at row 7.
                        ranges.add(new CellArea(start.getRow_start() + row, start.getCol_start() + col, 1, 1));
                    }
                }
            }
        }
        // All matches share one AreasStyle, and none is added when nothing matched, so each call
        // adds at most one entry to the context.
        if (!ranges.isEmpty()) {
            AreasStyle areasStyle = new AreasStyle();
            CellStyleInfo style = new CellStyleInfo();
            // Only the background colour is set; every other style field stays as a new
            // CellStyleInfo leaves it.
            style.setBkc(ADJUSTED_COLOR);
            areasStyle.setStyle(style);
            areasStyle.setRange(ranges);
            styleControlContext.getAreasStyles().add(areasStyle);
        }
    }

    /**
     * Every key starts from the page-view dimensions, mapped from dimension to member number.
     */
    private static Map<String, String> pageMembers(IEbSpreadManager spreadManager) {
        Map<String, String> members = new HashMap<>(16);
        for (Map.Entry<String, PageViewDimMember> entry : spreadManager.getPageViewDims().entrySet()) {
            members.put(entry.getKey(), entry.getValue().getNumber());
        }
        return members;
    }

    /**
     * Matching is exact string equality with memberskey, so the dimension order and the number
     * text must agree with how those keys were stored.
     */
    private static String toKey(Map<String, String> members) {
        return SerializationUtils.toJsonString(AttachmentHelper.sortDimNumByKey(members));
    }

    private static Set<String> adjustedKeys(IEbSpreadManager spreadManager) {
        Set<String> keys = new HashSet<>();
        // A REPORT process type uses getReportProcessId and any other type uses getProcessId. The
        // same test picks the filter field below, rptentity or taskprocess, so the two must change
        // together.
        Long processId = ProcessTypeEnum.REPORT.getNumber().equals(spreadManager.getProcessType())
                ? spreadManager.getReportProcessId() : spreadManager.getProcessId();
        if (processId == null) {
            return keys;
        }
        String processField = ProcessTypeEnum.REPORT.getNumber().equals(spreadManager.getProcessType()) ? "rptentity" : "taskprocess";
        // Only memberskey is selected, and repeated keys across notes collapse into one entry of
        // the set.
        for (DynamicObject note : QueryServiceHelper.query("eb_approvelnote", "memberskey", new QFilter[]{new QFilter(processField, "=", processId)})) {
            keys.add(note.getString("memberskey"));
        }
        return keys;
    }
}
