// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    default void filterContainerInit(FilterContainerInitEvent e) {
    }
}
