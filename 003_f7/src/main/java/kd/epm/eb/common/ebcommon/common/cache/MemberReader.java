package kd.epm.eb.common.ebcommon.common.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads members of a member tree entity.
 */
public class MemberReader {

    private MemberReader() {
    }

    /**
     * The base members of members: a member shared under several parents stands more than once
     * with one number, and its base is the first (lowest id) of those; ids not found stay as they are.
     */
    public static Set<Long> change2BaseMember(String entity, Set<Long> memberIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        Map<Long, String> numbers = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,model", new QFilter[] {new QFilter("id", "in", memberIds)})) {
            numbers.put(row.getLong("id"), row.getString("number") + "\u0000" + row.get("model"));
        }
        Map<String, Long> bases = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,model",
                new QFilter[] {new QFilter("number", "in", numbers.values().stream().map(v -> v.split("\u0000")[0]).toArray())}, "id")) {
            bases.putIfAbsent(row.getString("number") + "\u0000" + row.get("model"), row.getLong("id"));
        }
        for (Long id : memberIds) {
            String key = numbers.get(id);
            result.add(key == null ? id : bases.getOrDefault(key, id));
        }
        return result;
    }
}
