/*
 * Holds one sheet cell: its row and column, a value wrapped in CellData, a formula, a float flag
 * and a user object of key-value pairs that is created only when first needed. setValue wraps any
 * value in a Variant before storing it. cloneECell copies a cell through copyFrom, which
 * subclasses such as StyleCell extend, so a clone keeps its concrete type.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;

import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.UserObject;

/**
 * One cell of a spread sheet: its position, typed value, formula and the user object that names
 * the members the cell stands for.
 */
public class ECell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private CellData cellData;

    private UserObject userObject;

    private String formula;

    private boolean floatCell;

    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public ECell(int row, int col, Object value) {
        this(row, col);
        setValue(value);
    }

    /**
     * A copy of the cell with its own user object; the value and formula are shared.
     */
    public static ECell cloneECell(ECell cell) {
        if (cell == null) {
            return null;
        }
        // The copy keeps the concrete type, so a StyleCell clone is again a StyleCell and the
        // overriding copyFrom also runs.
        ECell copy = cell instanceof StyleCell ? new StyleCell(cell.getRow(), cell.getCol()) : new ECell(cell.getRow(), cell.getCol());
        copy.copyFrom(cell);
        return copy;
    }

    protected void copyFrom(ECell cell) {
        // The CellData reference is shared, not copied, so changing the value object through
        // getCellData shows in both cells; setValue replaces the reference and leaves the other
        // cell alone.
        this.cellData = cell.cellData;
        this.formula = cell.formula;
        this.floatCell = cell.floatCell;
        // Only the user object is duplicated, so keys put on the copy do not reach the source
        // cell.
        this.userObject = cell.userObject == null ? null : new UserObject(cell.userObject);
    }

    public int getRow() {
        return row;
    }

    /**
     * A null Integer throws NullPointerException on unboxing.
     */
    public void setRow(Integer row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Object getValue() {
        return cellData == null ? null : cellData.getValue();
    }

    public void setValue(Object value) {
        // Null drops the CellData, so getValue and getVariant then return null.
        if (value == null) {
            this.cellData = null;
        } else if (value instanceof Variant) {
            this.cellData = new CellData((Variant) value);
        } else {
            this.cellData = new CellData(new Variant(value));
        }
    }

    public Variant getVariant() {
        return cellData == null ? null : cellData.getData();
    }

    public CellData getCellData() {
        return cellData;
    }

    public void setCellData(CellData cellData) {
        this.cellData = cellData;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    public void setUserObject(UserObject userObject) {
        this.userObject = userObject;
    }

    public void setUserObject(String key, Object value) {
        // The map is created on the first put, so a cell that never got a key keeps a null user
        // object.
        if (userObject == null) {
            userObject = new UserObject();
        }
        userObject.put(key, value);
    }

    public void clearAllUserObject() {
        userObject = null;
    }

    @Override
    public String toString() {
        return "[" + row + "," + col + "]=" + getValue();
    }
}
