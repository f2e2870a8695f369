// Stand-in for the host platform's API: a field property holding a Long value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        super(null, Long.class, null);
    }

    public LongProp(String name) {
        super(name, Long.class, null);
    }
}
