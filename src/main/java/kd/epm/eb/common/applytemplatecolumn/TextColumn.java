/*
 * A template column subtype holding a ColumnEnum control kind, an integer edit style and a
 * visibility flag, each with a plain getter and setter; until set they are null, 0 and false.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class TextColumn extends BaseColumn {

    private ColumnEnum type;
    private int editStyle;
    private boolean baseVisible;

    public ColumnEnum getType() {
        return type;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public boolean getBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }
}
