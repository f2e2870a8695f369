package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Changes to entity types at run time (properties added to a form's entity).
 */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /** Gives a type the properties of an entity (those it does not have yet). */
    public static void registerProperties(DynamicObjectType type, String entityNumber) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (!type.getProperties().containsKey(property.getName())) {
                type.addProperty(property);
            }
        }
    }

    /** Rebuilds the type's property index, so properties added to it are found. */
    public static void makeUnmodifiable(DynamicObjectType type) {
        type.createPropIndexs();
    }

    /** Makes a property added to the main entity known to it as one of its own. */
    public static void removeMaimEntityInvalidataPropItem(MainEntityType type, MulBasedataProp property) {
        if (!type.getProperties().containsKey(property.getName())) {
            type.addProperty(property);
        }
        type.createPropIndexs();
    }
}
