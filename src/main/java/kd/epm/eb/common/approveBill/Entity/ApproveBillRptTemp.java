/*
 * One report in a submission, with its type, template id and name, organisation, status, approve
 * bill, subtask and task-list ids, all boxed and nullable with plain accessors. ApproveBillCommon
 * groups these by template and by approve bill.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;

public class ApproveBillRptTemp implements Serializable {

    private Long rptId;
    private String rptType;
    /**
     * ApproveBillCommon.getRptIds calls equals on the asked template id with this value, so a null
     * here never matches, while getTempIds still adds it as a null entry.
     */
    private Long tempId;
    private String tempName;
    private Long orgId;
    private String status;
    /**
     * Null and 0 both mean no bill; ApproveBillCommon.getApproveBillIds skips either.
     */
    private Long approveBillId;
    private Long subTaskId;
    private Long taskListId;

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public Long getTaskListId() {
        return taskListId;
    }

    public void setTaskListId(Long taskListId) {
        this.taskListId = taskListId;
    }
}
