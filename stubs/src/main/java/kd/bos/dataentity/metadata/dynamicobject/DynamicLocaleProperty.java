// Stand-in for the host platform's API: a multi-language text property.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
