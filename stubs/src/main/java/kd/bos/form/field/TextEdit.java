// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setDraggable(Boolean draggable) {
        record("draggable " + draggable);
    }

    public void setDroppable(Boolean droppable) {
        record("droppable " + droppable);
    }
}
