// Stand-in for the host platform's API: a field property holding a Boolean value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BooleanProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        super(null, Boolean.class, null);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, null);
    }
}
