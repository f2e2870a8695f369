package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.Pair;

/**
 * A column of a bill export: a field of the bill (or of one of its entries). A base-data field
 * takes two columns, the number and the name of the referenced row; a column not kept in the
 * database (noDB) is filled by an export handler.
 */
public class ExcelCol {

    private final String key;
    private final String title;
    private final boolean baseData;
    private boolean noDB;
    private int colIndex;

    public ExcelCol(String key, String title, boolean baseData) {
        this.key = key;
        this.title = title;
        this.baseData = baseData;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBaseData() {
        return baseData;
    }

    /** Number of sheet columns the field takes. */
    public int getColSpan() {
        return baseData ? 2 : 1;
    }

    public boolean isNoDB() {
        return noDB;
    }

    public void setNoDB(boolean noDB) {
        this.noDB = noDB;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /** The row's value as text, or for base data the pair (number, name); null when empty. */
    public Object getVal(DynamicObject row) {
        Object value = row.get(key);
        if (value == null) {
            return null;
        }
        if (baseData) {
            DynamicObject ref = value instanceof DynamicObject ? (DynamicObject) value : null;
            return ref == null ? null : Pair.of(ref.getString("number"), ref.getString("name"));
        }
        return value.toString();
    }
}
