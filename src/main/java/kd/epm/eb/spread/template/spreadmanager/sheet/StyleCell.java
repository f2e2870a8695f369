/*
 * Extends ECell with display style: lock flag, back and fore colours, number format string, font,
 * text indent, horizontal alignment, a changeVal flag and span info. copyFrom adds the style
 * fields to the base copy, so ECell.cloneECell and sheet inserts with copybefore keep a cell's
 * look.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;

/**
 * A cell that also carries its display style: lock flag, colours, number format, font, text
 * indent and horizontal alignment.
 */
public class StyleCell extends ECell {

    private static final long serialVersionUID = 1L;

    private boolean locked;

    private String backColor;

    private String foreColor;

    private String formatter;

    private String font;

    private int textIndent;

    /**
     * Starts at -1 rather than 0, so a new cell can be told apart from one set to alignment 0.
     */
    private int hAlign = -1;

    private boolean changeVal;

    private ESpanInfo spanInfo;

    public StyleCell() {
    }

    public StyleCell(int row, int col) {
        super(row, col);
    }

    @Override
    protected void copyFrom(ECell cell) {
        super.copyFrom(cell);
        // A plain ECell source only gets the base fields, leaving the style at its defaults.
        if (cell instanceof StyleCell) {
            StyleCell styleCell = (StyleCell) cell;
            this.locked = styleCell.locked;
            this.backColor = styleCell.backColor;
            this.foreColor = styleCell.foreColor;
            this.formatter = styleCell.formatter;
            this.font = styleCell.font;
            this.textIndent = styleCell.textIndent;
            // changeVal and spanInfo are not copied, so a clone starts with false and null for
            // them.
            this.hAlign = styleCell.hAlign;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getTextIndent() {
        return textIndent;
    }

    public void setTextIndent(int textIndent) {
        this.textIndent = textIndent;
    }

    public int gethAlign() {
        return hAlign;
    }

    public void sethAlign(int hAlign) {
        this.hAlign = hAlign;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public ESpanInfo getSpanInfo() {
        return spanInfo;
    }

    public void setSpanInfo(ESpanInfo spanInfo) {
        this.spanInfo = spanInfo;
    }
}
