package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The model of a fixed template: one or more areas, each with its own row and column dimensions
 * and sheet of member cells. On an area sheet the row dimensions take the first columns below the
 * column-dimension rows, and the column dimensions the first rows right of the row-dimension
 * columns; a member cell holds the member number (user object "number", else its value) and its
 * scope (user object "scope").
 */
public class FixTemplateModel extends DefaultTemplateModel {

    private static final long serialVersionUID = 1L;

    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }

    /**
     * The row and column dimensions of all areas, each once.
     */
    @Override
    public List<String> getRowcolDims() {
        List<String> dims = new ArrayList<>();
        for (IMultiAreaSetting setting : areaRanges) {
            for (String dim : setting.getRowdims()) {
                if (!dims.contains(dim)) {
                    dims.add(dim);
                }
            }
            for (String dim : setting.getColdims()) {
                if (!dims.contains(dim)) {
                    dims.add(dim);
                }
            }
        }
        return dims;
    }

    /**
     * Adds the members of every area: its fixed dimensions, its member cells and its float
     * partitions.
     */
    @Override
    protected Map<String, Collection<Member>> collectScopedMembers() {
        Map<String, Collection<Member>> members = super.collectScopedMembers();
        for (IMultiAreaSetting setting : areaRanges) {
            collectAreaMembers(setting).forEach((dim, list) -> members.computeIfAbsent(dim, k -> new ArrayList<>()).addAll(list));
        }
        return members;
    }

    /**
     * The members the area starting at areaIndex names, by dimension, each with its scope;
     * null when the template has no such area.
     */
    public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {
        IMultiAreaSetting setting = getAreaRangeByArea(areaIndex);
        return setting == null ? null : collectAreaMembers(setting);
    }

    private Map<String, Collection<Member>> collectAreaMembers(IMultiAreaSetting setting) {
        Map<String, Collection<Member>> members = new LinkedHashMap<>();
        for (IViewPointDimensionEntry entry : setting.getAreaViewpointmembentry()) {
            if (entry.getDimension() != null && entry.getMember() != null) {
                addScopedMember(members, entry.getDimension().getNumber(), entry.getMember().getNumber(), RangeEnum.ONLY.getIndex());
            }
        }
        ISheet sheet = setting.getAreaSheet();
        if (sheet != null) {
            List<String> rowdims = setting.getRowdims();
            List<String> coldims = setting.getColdims();
            for (int i = 0; i < rowdims.size(); i++) {
                for (int row = coldims.size(); row < sheet.getRealMaxRows(); row++) {
                    addCellMember(members, rowdims.get(i), sheet.getECellNotAdd(row, i));
                }
            }
            for (int i = 0; i < coldims.size(); i++) {
                for (int col = rowdims.size(); col < sheet.getRealMaxCols(); col++) {
                    addCellMember(members, coldims.get(i), sheet.getECellNotAdd(i, col));
                }
            }
        }
        for (MultiAreaSetting.FloatInfo floatInfo : setting.getFloatInfos()) {
            if (floatInfo.getPartition() == null) {
                continue;
            }
            for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                for (IDimensionMember member : entry.getMembers()) {
                    addScopedMember(members, entry.getDimension().getNumber(), member.getNumber(), member.getScope());
                }
            }
        }
        return members;
    }

    private static void addCellMember(Map<String, Collection<Member>> members, String dimNumber, ECell cell) {
        if (cell == null || cell.isFloatCell()) {
            return;
        }
        Object number = cell.getUserObject("number") != null ? cell.getUserObject("number") : cell.getValue();
        if (number == null || number.toString().isEmpty()) {
            return;
        }
        Object scope = cell.getUserObject("scope");
        addScopedMember(members, dimNumber, number.toString(), scope == null ? RangeEnum.ONLY.getIndex() : Integer.parseInt(scope.toString()));
    }

}
