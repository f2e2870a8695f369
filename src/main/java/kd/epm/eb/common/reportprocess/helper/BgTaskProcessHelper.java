package kd.epm.eb.common.reportprocess.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Links report processes to the task processes (eb_taskprocess) of the same org and template. */
public class BgTaskProcessHelper {

    /**
     * The task processes of the given tasks that stand for the report processes: key
     * "orgId#templateId#taskListId" ("orgId#templateId" when the task has no task list), value the
     * task process id.
     */
    public static Map<String, Long> getTaskProcessIdSetFromRptProcess(Set<Long> taskIds, Set<Long> reportProcessIds, Long modelId) {
        Map<String, Long> result = new LinkedHashMap<>(16);
        Set<String> orgTemplates = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        QFilter rptFilter = new QFilter("id", "in", reportProcessIds);
        rptFilter.and("model", "=", modelId);
        for (DynamicObject process : QueryServiceHelper.query("eb_reportprocess", "entity,template", rptFilter.toArray())) {
            orgTemplates.add(process.getLong("entity") + "#" + process.getLong("template"));
            orgIds.add(process.getLong("entity"));
        }
        if (orgIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> taskListIds = new HashMap<>(16);
        for (DynamicObject task : QueryServiceHelper.query("eb_task", "id,tasklist", new QFilter("id", "in", taskIds).toArray())) {
            taskListIds.put(task.getLong("id"), task.getLong("tasklist"));
        }
        QFilter filter = new QFilter("task", "in", taskIds);
        filter.and("org", "in", orgIds);
        for (DynamicObject taskProcess : QueryServiceHelper.query("eb_taskprocess", "id,org,template,task", filter.toArray(), "id")) {
            String key = taskProcess.getLong("org") + "#" + taskProcess.getLong("template");
            if (orgTemplates.contains(key)) {
                long taskListId = taskListIds.getOrDefault(taskProcess.getLong("task"), 0L);
                result.put(taskListId == 0L ? key : key + "#" + taskListId, taskProcess.getLong("id"));
            }
        }
        return result;
    }
}
