// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.workflow.api;

/** Where a bill stands in its approval process. */
public class BizProcessStatus {
    private String processStatus;
    private String currentNodeName;
    private String participantName;

    public String getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(String processStatus) {
        this.processStatus = processStatus;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }
}
