/*
 * Reads organisation structure rows. getOrgUnit loads full rows with STRUCT_FIELDS and keeps the
 * first. getParentIds walks parent links upward with one query per level, nearest parent first.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * 组织架构查询
 */
public class OrgUtils {

    private static final String STRUCT_FIELDS = "id, org, org.id, org.number, org.name, parent, parent.id, view";

    /**
     * 组织架构（如 bos_org_structure）中符合条件的第一行；没有时为 null
     */
    public static DynamicObject getOrgUnit(String entityNumber, QFBuilder builder) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNumber, STRUCT_FIELDS, builder.toArrays());
        // Several rows can match, and the first in load order is returned with no sorting.
        return rows == null || rows.length == 0 ? null : rows[0];
    }

    /**
     * 组织在架构中的各级上级组织ID（沿 parent 向上），includeSelf 时含自身
     */
    public static Set<Long> getParentIds(String entityNumber, Long orgId, boolean includeSelf, OrgViewTypeEnum viewType) {
        Set<Long> parentIds = new LinkedHashSet<>();
        // Null or 0 means no org, which gives an empty set even when includeSelf is set.
        if (orgId == null || orgId == 0L) {
            return parentIds;
        }
        if (includeSelf) {
            parentIds.add(orgId);
        }
        Long current = orgId;
        Set<Long> visited = new LinkedHashSet<>();
        // The visited set stops the walk when parent links loop. With links A to B and B to A, the
        // walk ends on returning to A, giving {A, B}.
        while (current != null && current != 0L && visited.add(current)) {
            // Only one structure row per org is read, and the walk follows that row's parent.
            DynamicObject struct = QueryServiceHelper.queryOne(entityNumber, "parent.id", new QFilter[] {new QFilter("org", "=", current)});
            if (struct == null) {
                break;
            }
            current = struct.getLong("parent.id");
            // A root has a null or 0 parent, which ends the loop without being added.
            if (current != null && current != 0L) {
                parentIds.add(current);
            }
        }
        return parentIds;
    }
}
