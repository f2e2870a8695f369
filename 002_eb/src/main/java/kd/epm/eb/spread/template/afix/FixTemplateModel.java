package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The model of a fixed template: one or more areas, each with its own row and column dimensions
 * and sheet of member cells.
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
     * Adds, for every area, the members of its fixed dimensions, the members written in its cells
     * (user object "dimnumber" and "number") and the members of its float partitions.
     */
    @Override
    public Map<String, Collection<String>> retrieveQuoteMembers() {
        Map<String, Collection<String>> quoteMembers = super.retrieveQuoteMembers();
        for (IMultiAreaSetting setting : areaRanges) {
            for (IViewPointDimensionEntry entry : setting.getAreaViewpointmembentry()) {
                addQuoteMember(quoteMembers, entry.getDimension(), entry.getMember());
            }
            if (setting.getAreaSheet() != null) {
                setting.getAreaSheet().iteratorECells(cell -> addCellMember(quoteMembers, cell));
            }
            for (MultiAreaSetting.FloatInfo floatInfo : setting.getFloatInfos()) {
                if (floatInfo.getPartition() == null) {
                    continue;
                }
                for (IRowColDimensionEntry entry : floatInfo.getPartition().getRowColDimensionEntries()) {
                    for (IDimensionMember member : entry.getMembers()) {
                        addQuoteMember(quoteMembers, entry.getDimension(), member);
                    }
                }
            }
        }
        return quoteMembers;
    }

    private static void addCellMember(Map<String, Collection<String>> quoteMembers, ECell cell) {
        Object dimNumber = cell.getUserObject("dimnumber");
        Object number = cell.getUserObject("number");
        if (dimNumber != null && number != null) {
            quoteMembers.computeIfAbsent(dimNumber.toString(), k -> new java.util.LinkedHashSet<>()).add(number.toString());
        }
    }
}
