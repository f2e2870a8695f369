package kd.epm.eb.formplugin.analyze;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * Helpers of the difference analysis commands.
 */
public class DiffAnalyzeHelper {

    private DiffAnalyzeHelper() {
    }

    /** The styled cell at the position, without adding one; null when the sheet holds none there. */
    public static StyleCell getStyleCellNotAdd(ISheet sheet, int row, int col) {
        ECell cell = sheet.getECellNotAdd(row, col);
        return cell instanceof StyleCell ? (StyleCell) cell : null;
    }

    /** A scheme to save needs at least one analysis column, each with a name. */
    public static void validateSchemeEntity(DynamicObject scheme) {
        if (scheme == null) {
            return;
        }
        if (scheme.getDynamicObjectCollection("entryentity").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请添加分析列。", "DiffAnalyzeHelper_0", "epm-eb-formplugin"));
        }
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            if (entry.getString("colname") == null || entry.getString("colname").trim().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("分析列名称不能为空。", "DiffAnalyzeHelper_1", "epm-eb-formplugin"));
            }
        }
    }

    /**
     * The members of the range around memNumber in the view (the dimension's own tree when the
     * view is null), in tree order, leaving out those the user has no permission on.
     */
    public static List<Member> getMember(IModelCacheHelper modelCacheHelper, IMemberPermCache memberPerm, String dimNumber,
            Long viewId, String memNumber, int range) {
        List<Member> members = viewId == null ? modelCacheHelper.getMemberSort(dimNumber, memNumber, range)
                : modelCacheHelper.getMemberSort(dimNumber, viewId, memNumber, range);
        if (members == null || memberPerm == null) {
            return members;
        }
        List<Member> permitted = new ArrayList<>(members.size());
        for (Member member : members) {
            if (!memberPerm.isNoperm(dimNumber, member.getNumber())) {
                permitted.add(member);
            }
        }
        return permitted;
    }

    /** The budget periods of the current year and the next (FY2026 and FY2027 with their periods in 2026). */
    public static List<Member> defaultCurrentNextYear(List<Member> members) {
        if (members == null) {
            return null;
        }
        int year = LocalDate.now().getYear();
        List<String> years = Arrays.asList("FY" + year, "FY" + (year + 1));
        List<Member> result = new ArrayList<>();
        for (Member member : members) {
            String number = member.getNumber();
            int dot = number.indexOf('.');
            if (years.contains(dot < 0 ? number : number.substring(0, dot))) {
                result.add(member);
            }
        }
        return result;
    }

    /**
     * Sets the group node of each row's first cell: none for a leaf, collapse for a row whose
     * children are shown below it (the next row is indented deeper), expand otherwise.
     */
    public static void refreshGroupNodeType(SpreadContainer spreadContainer, IDiffAnalyzeSpreadManager spreadManager) {
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        if (rowCellDimMembers == null) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<CellGroupNodeInfo> nodes = new ArrayList<>();
        for (int row = 1; row < rowCellDimMembers.size(); row++) {
            DiffCellDimMember member = rowCellDimMembers.get(row);
            if (member == null) {
                continue;
            }
            int type = GroupNodeTypeEnum.NONE.getIndex();
            if (!member.isIsleaf()) {
                StyleCell cell = getStyleCellNotAdd(sheet, row, 0);
                StyleCell next = row + 1 < rowCellDimMembers.size() ? getStyleCellNotAdd(sheet, row + 1, 0) : null;
                boolean expanded = cell != null && next != null && next.getTextIndent() > cell.getTextIndent();
                type = expanded ? GroupNodeTypeEnum.COLLAPSE.getIndex() : GroupNodeTypeEnum.EXPEND.getIndex();
            }
            nodes.add(new CellGroupNodeInfo(row, 0, type, member.getDrill(), member.getTi()));
        }
        spreadContainer.setGroupColNode(nodes);
    }
}
