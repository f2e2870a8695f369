// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    default void RemoveClick(F7SelectedListRemoveEvent evt) {
    }

    default void RemoveAllClick(F7SelectedListRemoveEvent evt) {
    }
}
