package kd.epm.eb.spread.template.afix.multimanager;

/**
 * Where a sheet cell falls in one area: the area's manager, the cell's row and column relative to
 * the start of the area's value part, and that start on the sheet.
 */
public class AreaInfo {

    private final MultiAreaManager multiAreaManager;

    private final int relativerow;

    private final int relativecol;

    private final int rowStart;

    private final int colStart;

    public AreaInfo(MultiAreaManager multiAreaManager, int relativerow, int relativecol, int rowStart, int colStart) {
        this.multiAreaManager = multiAreaManager;
        this.relativerow = relativerow;
        this.relativecol = relativecol;
        this.rowStart = rowStart;
        this.colStart = colStart;
    }

    public MultiAreaManager getMultiAreaManager() {
        return multiAreaManager;
    }

    public int getRelativerow() {
        return relativerow;
    }

    public int getRelativecol() {
        return relativecol;
    }

    public int getRowStart() {
        return rowStart;
    }

    public int getColStart() {
        return colStart;
    }
}
