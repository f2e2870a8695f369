package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * What the style rules of a fixed multi-area report work on and collect: the styles of cell ranges
 * and the cells that take enum values.
 */
public class FixSpreadStyleControlContext {

    private final IEbSpreadManager ebSpreadManager;

    private final ITemplateModel templateModel;

    private final List<AreasStyle> areasStyles = new ArrayList<>();

    private final List<ECell> enumCells = new ArrayList<>();

    public FixSpreadStyleControlContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    public List<ECell> getEnumCells() {
        return enumCells;
    }
}
