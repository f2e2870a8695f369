/*
 * Loads one model's custom property values and the members each value is assigned to, then answers
 * lookups by "dimension!property!value" key or by value. The constructor reads the properties,
 * then their values, then the member links for those values, and stops early when a step finds
 * nothing. MemberPropCacheService holds one instance per model, and every static lookup here goes
 * through its getOrCreate. Because of that, only the first lookup for a model runs the queries.
 * Member objects are fetched from the model's dimension cache at lookup time.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The custom properties of a model's dimensions (eb_customproperty), their values
 * (eb_custompropertyvalue) and the members each value is given to (t_eb_memberpropertyvalue).
 * A value is named by "dimension!property!value" numbers.
 */
public class MemberPropCache {

    private final Long modelId;
    /**
     * Keys are dimension, property and value numbers joined by "!", e.g. "Entity!Region!East". A
     * later row with an equal key replaces the earlier value.
     */
    private final Map<String, CustomPropertyValue> valuesByKey = new LinkedHashMap<>();
    /**
     * Dimension id of each value, taken from its property. Its key set also supplies the value ids
     * for the link query.
     */
    private final Map<Long, Long> dimensionOfValue = new HashMap<>();
    /**
     * Member ids for each value id, in the order the link rows were read. A value with no links
     * has no entry.
     */
    private final Map<Long, List<Long>> membersOfValue = new HashMap<>();

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
        Map<Long, Dimension> dimensions = ModelCacheContext.getOrCreate(modelId).getDimensionMapById();
        Map<Long, CustomProperty> props = new HashMap<>();
        Map<Long, Long> dimensionOfProp = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension",
                new QFilter[] {new QFilter("model", "=", modelId)})) {
            props.put(row.getLong("id"), new CustomProperty(row.getLong("id"), row.getString("number"), row.getString("name")));
            dimensionOfProp.put(row.getLong("id"), IDUtils.toLong(row.get("dimension")));
        }
        // With no properties the maps stay empty, and each lookup returns null or an empty result.
        if (props.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,property",
                new QFilter[] {new QFilter("property", "in", new ArrayList<>(props.keySet()))})) {
            Long propId = IDUtils.toLong(row.get("property"));
            CustomProperty prop = props.get(propId);
            CustomPropertyValue value = new CustomPropertyValue(row.getLong("id"), row.getString("number"), row.getString("name"), prop);
            // If a property's dimension id is missing from the model's map, its values are still
            // keyed, with nothing before the first "!".
            Dimension dimension = dimensions.get(dimensionOfProp.get(propId));
            String dimNumber = dimension == null ? "" : dimension.getNumber();
            valuesByKey.put(String.join("!", dimNumber, prop.getNumber(), value.getNumber()), value);
            dimensionOfValue.put(value.getId(), dimensionOfProp.get(propId));
        }
        // Every property is without values, so the link query is skipped; it would otherwise be
        // built with an empty IN list.
        if (dimensionOfValue.isEmpty()) {
            return;
        }
        List<Long> valueIds = new ArrayList<>(dimensionOfValue.keySet());
        // Adds one placeholder per value id, e.g. three ids give "in (?,?,?)". The ids are bound
        // in the same order.
        StringBuilder sql = new StringBuilder("select fmemberid, fpropertyvalueid from t_eb_memberpropertyvalue where fpropertyvalueid in (");
        for (int i = 0; i < valueIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        try (DataSet ds = DB.queryDataSet("memberPropCache", BgBaseConstant.epm, sql.toString(), valueIds.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                membersOfValue.computeIfAbsent(row.getLong("fpropertyvalueid"), k -> new ArrayList<>()).add(row.getLong("fmemberid"));
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public List<CustomPropertyValue> getPropertyValues() {
        return new ArrayList<>(valuesByKey.values());
    }

    /** The value of numbers; null for none. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propNumber, String valueNumber) {
        // Uses the constructor's "!" join, so each number must match exactly. A null part becomes
        // the text "null".
        return valuesByKey.get(String.join("!", dimNumber, propNumber, valueNumber));
    }

    /** The members of a dimension that have the value. */
    public List<Member> getMembersByPropValues(Long dimensionId, long valueId) {
        List<Member> members = new ArrayList<>();
        // An unknown dimension, or a value with no links, gives an empty list.
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimensionId);
        List<Long> memberIds = membersOfValue.get(valueId);
        if (dimension != null && memberIds != null) {
            members.addAll(dimension.getMemberByIds(memberIds));
        }
        return members;
    }

    /** The value named "dimension!property!value" in a model; null for none. */
    public static CustomPropertyValue getCustomPropertyValue(Long modelId, String key) {
        return MemberPropCacheService.getOrCreate(modelId).valuesByKey.get(key);
    }

    public static List<Member> getMembersByPropValues(Long modelId, CustomPropertyValue value) {
        MemberPropCache cache = MemberPropCacheService.getOrCreate(modelId);
        // A value that this model's cache did not load has no recorded dimension, so the result is
        // an empty list.
        Long dimensionId = cache.dimensionOfValue.get(value.getId());
        return dimensionId == null ? new ArrayList<>() : cache.getMembersByPropValues(dimensionId, value.getId());
    }

    /** The numbers of the members that have the value named "dimension!property!value". */
    public static Set<String> getMembersByPropValues(Long modelId, String key) {
        // The linked set keeps member numbers in lookup order and drops repeats.
        Set<String> numbers = new LinkedHashSet<>();
        CustomPropertyValue value = getCustomPropertyValue(modelId, key);
        if (value != null) {
            for (Member member : getMembersByPropValues(modelId, value)) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    public static List<Member> getMembersByPropValues(Long modelId, String dimNumber, String propNumber, String valueNumber) {
        CustomPropertyValue value = MemberPropCacheService.getOrCreate(modelId).getPropertyValue(dimNumber, propNumber, valueNumber);
        return value == null ? new ArrayList<>() : getMembersByPropValues(modelId, value);
    }
}
