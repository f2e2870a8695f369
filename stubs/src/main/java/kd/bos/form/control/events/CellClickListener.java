// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
