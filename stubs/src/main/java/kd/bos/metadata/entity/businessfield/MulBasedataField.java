// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;

public class MulBasedataField extends BasedataField {
    public void setEntityMetadata(EntityMetadata value) {
        put("entityMetadata", value);
    }
}
