// Stand-in for the host platform's API: a bill row with the source rows it was made from.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
