/*
 * One node of a catalog tree: a catalog, or a dataset or report placed under one, with id, number,
 * name, sequence, a parent link, ordered children and a serializable payload shown in the tree
 * view. addChild sets both the parent link and the child entry, and the builder sets the model id
 * on a root. Since children and data are serializable too, a whole tree can be kept in the page
 * cache.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.tree.ITreeNode;

/**
 * A catalog (or an item in a catalog: a report, a dataset) of a catalog tree.
 */
public class TemplateCataLogTree implements ITreeNode<TemplateCataLogTree>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final int seq;
    private TemplateCataLogTree parent;
    /**
     * Insertion-ordered and compared by identity, so children keep the order added and two node
     * objects with the same id are both kept.
     */
    private final Set<TemplateCataLogTree> children = new LinkedHashSet<>();
    private Serializable data;
    private Long modelId;

    public TemplateCataLogTree(Long id, String number, String name, int seq) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.seq = seq;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    @Override
    public TemplateCataLogTree getParent() {
        return parent;
    }

    @Override
    public Set<TemplateCataLogTree> getChildren() {
        return children;
    }

    public void addChild(TemplateCataLogTree child) {
        child.parent = this;
        children.add(child);
    }

    /** The model a root catalog belongs to. */
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public Object getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }
}
