package kd.epm.eb.common.ebcommon.common.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Reads members of a member tree entity.
 */
public class MemberReader {

    private static final String SHARED = "3";

    private MemberReader() {
    }

    /**
     * The base members of members: a shared member (storagetype "3") stands for the member it
     * names in "member"; any other member, or one not found, stands for itself.
     */
    public static Set<Long> change2BaseMember(String entity, Set<Long> memberIds) {
        Set<Long> result = new LinkedHashSet<>();
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> bases = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,storagetype,member", new QFilter[] {new QFilter("id", "in", memberIds)})) {
            Long base = IDUtils.toLong(row.get("member"));
            if (SHARED.equals(row.getString("storagetype")) && base != 0L) {
                bases.put(row.getLong("id"), base);
            }
        }
        for (Long id : memberIds) {
            result.add(bases.getOrDefault(id, id));
        }
        return result;
    }
}
