// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

public class ListColumn extends AbstractListColumn {
    public void setVisible(boolean visible) {
        setVisible(visible ? 11 : 0);
    }
}
