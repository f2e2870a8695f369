package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;

/**
 * The cells selected on the spread: rows startRow..endRow and columns startCol..endCol (0-based,
 * both ends included).
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private int startRow;

    private int startCol;

    private int endRow;

    private int endCol;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    /**
     * The first selected cell in A1 form ("B3" for row 2, column 1); null for a negative row or
     * column.
     */
    public String getStartPosition() {
        if (startRow < 0 || startCol < 0) {
            return null;
        }
        StringBuilder col = new StringBuilder();
        for (int c = startCol + 1; c > 0; c = (c - 1) / 26) {
            col.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return col.toString() + (startRow + 1);
    }
}
