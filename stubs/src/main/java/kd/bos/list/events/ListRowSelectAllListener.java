// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list.events;

public interface ListRowSelectAllListener {
    void listRowSelectAll(ListRowSelectAllEvent e);
}
