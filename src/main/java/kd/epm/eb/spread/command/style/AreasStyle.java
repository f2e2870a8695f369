package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * One style applied to a list of cell ranges.
 */
public class AreasStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CellArea> range = new ArrayList<>();

    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }

    /**
     * The ranges with the style's colours, format and lock flag, as the spread commands are
     * printed.
     */
    @Override
    public String toString() {
        return range + (style == null ? "" : " bkc=" + style.getBkc() + " frc=" + style.getFrc() + " fm=" + style.getFm() + " locked=" + style.isL());
    }
}
