// Stand-in for the host platform's API: a property holding a collection of rows (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this._collectionItemPropertyType = itemType;
    }

    public DynamicObjectType getItemType() {
        return _collectionItemPropertyType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return _collectionItemPropertyType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this._collectionItemPropertyType = itemType;
    }
}
