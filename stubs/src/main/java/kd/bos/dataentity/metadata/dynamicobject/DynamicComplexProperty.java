// Stand-in for the host platform's API: a property referring to a data entity of another entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
