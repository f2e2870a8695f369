/*
 * Holds a rectangle of cells by its top-left row and column and its row and column counts. It is
 * built from numbers or from an A1-style range, and it answers whether a cell lies inside.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A rectangle of cells: first row r, first column c, rc rows and cc columns (0-based).
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;

    private int c;

    private int rc;

    private int cc;

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /**
     * From a range in A1 form, such as "B3:D7" (rows 2-6, columns 1-3) or a single cell "B3".
     */
    public CellArea(String range) {
        String[] ends = range.trim().split(":");
        int[] start = toRowCol(ends[0]);
        int[] end = ends.length > 1 ? toRowCol(ends[1]) : start;
        // Taking the minimum and the absolute difference accepts corners in any order, so "D7:B3"
        // gives the same area as "B3:D7": r=2, c=1, rc=5, cc=3.
        this.r = Math.min(start[0], end[0]);
        this.c = Math.min(start[1], end[1]);
        this.rc = Math.abs(end[0] - start[0]) + 1;
        this.cc = Math.abs(end[1] - start[1]) + 1;
    }

    private static int[] toRowCol(String pos) {
        String upper = pos.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < upper.length() && Character.isLetter(upper.charAt(i))) {
            // Letters are read as a base-26 number with A=1, so "AA" gives 27 and, after the minus
            // one below, column 26.
            col = col * 26 + (upper.charAt(i) - 'A' + 1);
            i++;
        }
        // A position needs letters followed by more text, and that text must parse as an integer,
        // so "B3X" throws NumberFormatException.
        if (i == 0 || i == upper.length()) {
            throw new IllegalArgumentException("Not a cell position: " + pos);
        }
        return new int[]{Integer.parseInt(upper.substring(i)) - 1, col - 1};
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    public boolean contains(int row, int col) {
        // The bounds are half-open: with r=2 and rc=5, rows 2 to 6 are inside and row 7 is not.
        return row >= r && row < r + rc && col >= c && col < c + cc;
    }

    @Override
    public String toString() {
        return "{r:" + r + ",c:" + c + ",rc:" + rc + ",cc:" + cc + "}";
    }
}
