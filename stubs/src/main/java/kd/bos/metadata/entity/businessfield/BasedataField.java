// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    public void setViewDetail(boolean value) {
        put("viewDetail", value);
    }

    public void setBaseEntityNumber(String value) {
        put("baseEntityNumber", value);
    }
}
