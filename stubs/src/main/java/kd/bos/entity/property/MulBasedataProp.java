// Stand-in for the host platform's API: a multi-select reference; each row holds "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
