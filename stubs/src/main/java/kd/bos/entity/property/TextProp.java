// Stand-in for the host platform's API: a field property holding a String value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        super(null, String.class, null);
    }

    public TextProp(String name) {
        super(name, String.class, null);
    }
}
