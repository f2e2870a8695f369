package kd.epm.eb.common.tree;

import java.util.Set;

/**
 * A node of a tree held in memory: its id, parent and children.
 *
 * @param <T> the type of the nodes
 */
public interface ITreeNode<T extends ITreeNode<T>> {

    Long getId();

    String getName();

    T getParent();

    Set<T> getChildren();

    /** What a view's tree node carries for this node; null for none. */
    Object getData();
}
