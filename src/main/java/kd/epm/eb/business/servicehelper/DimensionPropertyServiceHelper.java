/*
 * Reads the custom property values of a dimension's members from the model's member property cache
 * and groups them by member number. The class is a stateless singleton. Its query first walks the
 * cached values, collecting the distinct properties in first-seen order and each member's values.
 * It then gives every requested member one entry per collected property.
 */
package kd.epm.eb.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The custom properties of dimension members.
 */
public class DimensionPropertyServiceHelper {

    /**
     * Built eagerly; with no state held, one shared instance is enough.
     */
    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    private DimensionPropertyServiceHelper() {
    }

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The custom properties of the dimension for each member number asked for: each property the
     * dimension's members carry, with the values this member has (none when it has no value).
     */
    public Map<String, List<PropertyObj>> queryMembersCustomProperties(List<String> memberNumbers, Long modelId, String dimNumber) {
        Map<String, List<PropertyObj>> result = new HashMap<>(16);
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        // An unknown dimension gives an empty map, not null.
        if (dimension == null) {
            return result;
        }
        MemberPropCache cache = MemberPropCacheService.getOrCreate(modelId);
        // LinkedHashMap keeps properties in the order their first value is met, and that order
        // becomes the order of each member's list.
        Map<Long, PropertyObj> properties = new LinkedHashMap<>(16);
        Map<String, Map<Long, PropertyObj>> byMember = new HashMap<>(16);
        // A value counts only if the lookup by this dimension, its property number and its own
        // number returns that same object; any other result, null included, drops it.
        for (CustomPropertyValue value : cache.getPropertyValues()) {
            CustomProperty prop = value.getProp();
            // values of the other dimensions' properties are keyed under those dimensions
            if (cache.getPropertyValue(dimNumber, prop.getNumber(), value.getNumber()) != value) {
                continue;
            }
            properties.putIfAbsent(prop.getId(), new PropertyObj(prop.getId(), prop.getNumber(), prop.getName()));
            // A member carrying two values of one property ends with both in that property's value
            // list.
            for (Member member : cache.getMembersByPropValues(dimension.getId(), value.getId())) {
                byMember.computeIfAbsent(member.getNumber(), k -> new HashMap<>(16))
                        .computeIfAbsent(prop.getId(), k -> new PropertyObj(prop.getId(), prop.getNumber(), prop.getName()))
                        .getPropertyValueEntries().add(new PropertyMemObj(value.getId(), value.getNumber(), value.getName()));
            }
        }
        for (String number : memberNumbers) {
            // A number with no values gets an empty map, so every property falls back to a fresh
            // entry without values.
            Map<Long, PropertyObj> own = byMember.getOrDefault(number, new HashMap<>(16));
            List<PropertyObj> list = new ArrayList<>();
            for (PropertyObj property : properties.values()) {
                // A fresh copy is made for each missing entry, so members never share one
                // PropertyObj.
                list.add(own.getOrDefault(property.getId(), new PropertyObj(property.getId(), property.getNumber(), property.getName())));
            }
            result.put(number, list);
        }
        return result;
    }
}
