/*
 * Parses a range text through ExcelUtils.rangePoints and normalises its two corners. Start holds
 * the smaller column and row and end the larger, whatever corner order the text gives. toString
 * writes the range back in the same form.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A range of a sheet ("A1:C4") by its start and end column (x) and row (y), from 0.
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int xStart;
    private int yStart;
    private int xEnd;
    private int yEnd;

    public RangeModel(String range) {
        Point[] points = ExcelUtils.rangePoints(range);
        // Min and max make "C4:A1" equal to "A1:C4": xStart 0, yStart 0, xEnd 2, yEnd 3.
        xStart = Math.min(points[0].x, points[1].x);
        yStart = Math.min(points[0].y, points[1].y);
        xEnd = Math.max(points[0].x, points[1].x);
        yEnd = Math.max(points[0].y, points[1].y);
    }

    public int getX_start() {
        return xStart;
    }

    public void setX_start(int xStart) {
        this.xStart = xStart;
    }

    public int getY_start() {
        return yStart;
    }

    public void setY_start(int yStart) {
        this.yStart = yStart;
    }

    public int getX_end() {
        return xEnd;
    }

    public void setX_end(int xEnd) {
        this.xEnd = xEnd;
    }

    public int getY_end() {
        return yEnd;
    }

    public void setY_end(int yEnd) {
        this.yEnd = yEnd;
    }

    /**
     * The same values as getX_end and getY_end, under another name.
     */
    public int getXEnd() {
        return xEnd;
    }

    public int getYEnd() {
        return yEnd;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(xStart, yStart) + ":" + ExcelUtils.xy2Pos(xEnd, yEnd);
    }
}
