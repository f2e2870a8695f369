/*
 * Reads the current user's id and name from the thread's RequestContext, and the user groups of
 * any user from bos_usergroupstaff.
 */
package kd.epm.eb.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The current user, from the request context.
 */
public class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        // Depends on a RequestContext bound to the current thread.
        return RequestContext.get().getCurrUserId();
    }

    public static String getUserName() {
        return RequestContext.get().getUserName();
    }

    /** The ids of the user groups a user belongs to (bos_usergroupstaff). */
    public static Set<Long> queryAllGroupByUserId(Long userId) {
        // Insertion order is kept, and repeated group rows collapse to one id.
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
                new QFilter[] {new QFilter("user", "=", userId)})) {
            groups.add(IDUtils.toLong(row.get("usergroup")));
        }
        return groups;
    }
}
