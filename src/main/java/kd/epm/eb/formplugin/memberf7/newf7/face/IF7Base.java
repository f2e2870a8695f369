package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What the member pickers share: a tree node is a member or a period variable ("eb_periodvariable").
 */
public interface IF7Base {

    /** Whether the node id is a period variable. */
    default boolean hasVarType(Long nodeId) {
        return nodeId != null && nodeId != 0L && QueryServiceHelper.exists("eb_periodvariable", nodeId);
    }
}
