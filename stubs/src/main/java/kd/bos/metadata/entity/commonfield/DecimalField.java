// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    public void setDataScope(String value) {
        put("dataScope", value);
    }

    public void setScale(int value) {
        put("scale", value);
    }

    public void setZeroShow(boolean value) {
        put("zeroShow", value);
    }
}
