/*
 * Holds a graph as a list of node maps and a list of link maps, plus a map of string parameters,
 * in one serializable value.
 */
package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class RelationGraphModelPojo implements Serializable {

    /**
     * Strings on both sides, so values of other types must be turned into strings before they go
     * in.
     */
    private Map<String,String> customParamMap;
    /** The graph's nodes (id, text, ...) and links (source, target), as the graph control draws them. */
    private List<Map<String,Object>> nodes;
    /**
     * Link maps are stored apart from node maps, so removing a node from one list leaves any link
     * to it in the other.
     */
    private List<Map<String,Object>> links;

    public List<Map<String,Object>> getNodes() {
        return nodes;
    }

    public void setNodes(List<Map<String,Object>> nodes) {
        this.nodes = nodes;
    }

    public List<Map<String,Object>> getLinks() {
        return links;
    }

    public void setLinks(List<Map<String,Object>> links) {
        this.links = links;
    }

    public Map<String,String> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String,String> customParamMap) {
        this.customParamMap = customParamMap;
    }
}
