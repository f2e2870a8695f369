// Stand-in for the host platform's API: workflow state, answered from the store entity "wf_task"
// (rows: businesskey, processstatus, currentnodename, participantname, approverid).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    private static DynamicObject[] tasks(String[] businessKeys) {
        return ORM.create().load("wf_task", new QFilter[] {new QFilter("businesskey", "in", Arrays.asList(businessKeys))}, null, -1);
    }

    /** The approvers (user ids) of each bill's open tasks. */
    public static Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeys) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        for (DynamicObject task : tasks(businessKeys)) {
            map.computeIfAbsent(task.getString("businesskey"), k -> new ArrayList<>()).add(task.getLong("approverid"));
        }
        return map;
    }

    /** The process status of each bill's tasks. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> map = new LinkedHashMap<>();
        for (DynamicObject task : tasks(businessKeys)) {
            BizProcessStatus status = new BizProcessStatus();
            status.setProcessStatus(task.getString("processstatus"));
            status.setCurrentNodeName(task.getString("currentnodename"));
            status.setParticipantName(task.getString("participantname"));
            map.computeIfAbsent(task.getString("businesskey"), k -> new ArrayList<>()).add(status);
        }
        return map;
    }
}
