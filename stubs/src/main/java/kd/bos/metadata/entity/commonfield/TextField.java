// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    public void setEditStyle(int value) {
        put("editStyle", value);
    }
}
