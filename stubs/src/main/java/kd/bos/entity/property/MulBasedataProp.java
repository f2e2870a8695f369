// Stand-in for the host platform's API: a multi-select reference; each row holds "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public MulBasedataProp() {
    }

    private String baseEntityId;
    private String displayProp;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
