// Stand-in for the host platform's API: a reference to a base data entity; its id is also held under "<name>_id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private LongProp refIdProp;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public LongProp getRefIdProp() {
        if (refIdProp == null && getName() != null) {
            refIdProp = new LongProp(getName() + "_id");
        }
        return refIdProp;
    }

    public void setRefIdProp(LongProp refIdProp) {
        this.refIdProp = refIdProp;
    }
}
