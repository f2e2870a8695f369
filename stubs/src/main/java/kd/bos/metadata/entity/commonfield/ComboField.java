// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {
    public void setItems(List<ComboItem> value) {
        put("items", value);
    }
}
