package kd.epm.eb.common.permission;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;

/**
 * Member trees cut down to the members a user may read.
 */
public class DimMembPermUtil {

    private DimMembPermUtil() {
    }

    /**
     * A root node (for the dimension) holding the dimension's tree, keeping a member when it or a
     * member under it is readable; null for an unknown dimension.
     */
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long busModelId, Long userId, String dimNumber) {
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(dimNumber);
        if (dimension == null) {
            return null;
        }
        Set<Long> readable = DimMembPermHelper.getPermMembIds(dimNumber, modelId, busModelId, DimMembPermType.READ, true);
        DimMembPermTreeNode root = new DimMembPermTreeNode(dimension.getId(), dimension.getNumber(), dimension.getName());
        for (Member member : dimension.getTree().getRoots()) {
            DimMembPermTreeNode node = toNode(member, readable);
            if (node != null) {
                root.getChildren().add(node);
            }
        }
        return root;
    }

    private static DimMembPermTreeNode toNode(Member member, Set<Long> readable) {
        DimMembPermTreeNode node = new DimMembPermTreeNode(member.getId(), member.getNumber(), member.getName());
        for (Member child : member.getChildren()) {
            DimMembPermTreeNode childNode = toNode(child, readable);
            if (childNode != null) {
                node.getChildren().add(childNode);
            }
        }
        boolean permitted = readable == null || readable.contains(member.getId());
        return permitted || !node.getChildren().isEmpty() ? node : null;
    }
}
