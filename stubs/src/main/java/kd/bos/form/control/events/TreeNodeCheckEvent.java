// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private final Object parentNodeId;
    private final Object nodeId;
    private final Boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, Boolean checked) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
