/*
 * Builds, for one model, a nested map from dimension id to member id to property number to the set
 * of value numbers. It joins three sources: property definitions, property values and the rows
 * that link members to values. Two platform queries fill lookup maps keyed by id. A SQL query over
 * the link table then resolves each row through those maps. If either lookup comes back empty, the
 * method returns an empty map without querying further.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The custom property values the members of a model carry.
 */
public class CustomPropHelper {

    /**
     * Only the static method is used; no instances are made.
     */
    private CustomPropHelper() {
    }

    /**
     * Per dimension id and member id, the member's property numbers with the numbers of the values
     * it carries; only the given dimensions when they are named (null: all).
     */
    public static Map<Long, Map<Long, Map<String, Set<String>>>> getAllPropInfOnMemb(Long modelId, Collection<Long> dimensionIds) {
        Map<Long, Map<Long, Map<String, Set<String>>>> result = new HashMap<>(8);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        if (dimensionIds != null) {
            filters.add(new QFilter("dimension", "in", dimensionIds));
        }
        // Both maps are keyed by property id, so one id looked up in each gives the property's
        // number and its dimension.
        Map<Long, String> propNumbers = new HashMap<>(16);
        Map<Long, Long> propDimensions = new HashMap<>(16);
        for (DynamicObject prop : QueryServiceHelper.query("eb_customproperty", "id,number,dimension", filters.toArray(new QFilter[0]))) {
            propNumbers.put(prop.getLong("id"), prop.getString("number"));
            propDimensions.put(prop.getLong("id"), IDUtils.toLong(prop.get("dimension")));
        }
        if (propNumbers.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> values = new HashMap<>(16);
        for (DynamicObject value : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,property",
                new QFilter("property", "in", new ArrayList<>(propNumbers.keySet())).toArray())) {
            values.put(value.getLong("id"), value);
        }
        if (values.isEmpty()) {
            return result;
        }
        List<Long> valueIds = new ArrayList<>(values.keySet());
        // One placeholder is added for each value id, and the ids are bound in the same order;
        // three ids give "in (?,?,?)".
        StringBuilder sql = new StringBuilder("select fmemberid, fpropertyvalueid from t_eb_memberpropertyvalue where fpropertyvalueid in (");
        for (int i = 0; i < valueIds.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = DB.queryDataSet("CustomPropHelper", DBRoute.of("epm"), sql.toString(), valueIds.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject value = values.get(row.getLong("fpropertyvalueid"));
                Long propId = IDUtils.toLong(value.get("property"));
                // Each level is created on first use. The innermost set means a value linked twice
                // to the same member is listed once.
                result.computeIfAbsent(propDimensions.get(propId), d -> new HashMap<>(16))
                        .computeIfAbsent(row.getLong("fmemberid"), m -> new HashMap<>(4))
                        .computeIfAbsent(propNumbers.get(propId), p -> new HashSet<>(4))
                        .add(value.getString("number"));
            }
        }
        return result;
    }
}
