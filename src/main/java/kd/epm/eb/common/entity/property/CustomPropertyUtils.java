package kd.epm.eb.common.entity.property;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads the custom properties of a dimension, their values and the values assigned to members. */
public class CustomPropertyUtils {

    /** The custom properties of the dimension, by id. */
    public static Map<Object, DynamicObject> getCustomProperty(Long modelId, Long dimensionId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId).and(new QFilter("dimension", QCP.equals, dimensionId));
        return BusinessDataServiceHelper.loadFromCache("eb_customproperty", "id,number,name", filter.toArray());
    }

    /** The property values with the given ids, by id. */
    public static Map<Object, DynamicObject> getCustomPropertyValue(Set<Long> valueIds, String selectFields) {
        return BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue", selectFields,
                new QFilter("id", QCP.in, valueIds).toArray());
    }

    /** For each of the members, the ids of the property values assigned to it. */
    public static Map<Long, Set<Long>> queryPropertyValue(List<Object> memberIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>(16);
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        StringBuilder sql = new StringBuilder("select fmemberid, fpropertyvalueid from t_eb_memberpropertyvalue where fmemberid in (");
        appendMarks(sql, memberIds);
        try (DataSet ds = DB.queryDataSet("queryPropertyValue", DBRoute.of("epm"), sql.toString(), memberIds.toArray())) {
            for (Row row : ds) {
                result.computeIfAbsent(row.getLong("fmemberid"), k -> new LinkedHashSet<>()).add(row.getLong("fpropertyvalueid"));
            }
        }
        return result;
    }

    private static void appendMarks(StringBuilder sql, Collection<?> values) {
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
    }
}
