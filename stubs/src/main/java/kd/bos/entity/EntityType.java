// Stand-in for the host platform's API: the type of an entity or of one of its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** This type and its entries (and their entries), by name; a multi-select field's items are no entry. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) && ((DynamicCollectionProperty) p).getItemType() != null) {
                collect(((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }
}
