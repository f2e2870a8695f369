package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A member in the tree of the members a user may use, with the permitted members under it.
 */
public class DimMembPermTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long membId;
    private final String membNumber;
    private final String membName;
    private final List<DimMembPermTreeNode> children = new ArrayList<>();

    public DimMembPermTreeNode(Long membId, String membNumber, String membName) {
        this.membId = membId;
        this.membNumber = membNumber;
        this.membName = membName;
    }

    public Long getMembId() {
        return membId;
    }

    public String getMembNumber() {
        return membNumber;
    }

    public String getMembName() {
        return membName;
    }

    public List<DimMembPermTreeNode> getChildren() {
        return children;
    }
}
