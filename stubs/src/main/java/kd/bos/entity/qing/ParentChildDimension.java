// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.entity.qing;

/** A dimension of an analysis data set built from a field and its parent field. */
public class ParentChildDimension {
    private final String number;
    private final String name;
    private final Field field;
    private final Field parentField;
    private Necessary necessary;
    private Field defaultDisplayName;
    private Field sortAccording;

    public ParentChildDimension(String number, String name, Field field, Field parentField) {
        this.number = number;
        this.name = name;
        this.field = field;
        this.parentField = parentField;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Field getField() {
        return field;
    }

    public Field getParentField() {
        return parentField;
    }

    public Necessary getNecessary() {
        return necessary;
    }

    public void setNecessary(Necessary necessary) {
        this.necessary = necessary;
    }

    public Field getDefaultDisplayName() {
        return defaultDisplayName;
    }

    public void setDefaultDisplayName(Field defaultDisplayName) {
        this.defaultDisplayName = defaultDisplayName;
    }

    public Field getSortAccording() {
        return sortAccording;
    }

    public void setSortAccording(Field sortAccording) {
        this.sortAccording = sortAccording;
    }

    /** Whether the dimension's root stands for all its members. */
    public enum Necessary {
        RootRepresented
    }
}
