/*
 * A rule-graph node identified only by its rule id: equals and hashCode use nodeId, so nodes built
 * separately for the same rule are the same node in sets, maps and graphs. The number is kept only
 * for toString. The successor and offset-successor id sets keep insertion order and grow through
 * the add methods.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 规则图的节点：规则ID（节点相等即规则相同）、编码，及其后继和偏移后继规则
 */
public class GraphNode {

    private final Long nodeId;
    private String number;
    private final Set<Long> successors = new LinkedHashSet<>();
    private final Set<Long> offsetSuccessors = new LinkedHashSet<>();

    public GraphNode(Long nodeId) {
        this.nodeId = nodeId;
    }

    public GraphNode(Long nodeId, String number, String name) {
        this.nodeId = nodeId;
        this.number = number;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return number;
    }

    public Set<Long> getSuccessors() {
        return successors;
    }

    public void addSuccessor(Long ruleId) {
        successors.add(ruleId);
    }

    public Set<Long> getOffsetSuccessors() {
        return offsetSuccessors;
    }

    public void addOffsetSuccessor(Long ruleId) {
        offsetSuccessors.add(ruleId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNode && Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        // Log output, such as the cycle warning in CellChangeRuleListener, shows rule numbers when
        // known and ids otherwise.
        return number == null ? String.valueOf(nodeId) : number;
    }
}
