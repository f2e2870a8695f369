package kd.epm.eb.formplugin.task.command;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The task tree's status panel of the task-execution page: how many task processes of the
 * current task stand in each state.
 */
public class TaskTreePanelDraw {

    private final Long modelId;
    private final String role;
    private final String filterCache;
    private final IFormView view;

    public TaskTreePanelDraw(Long modelId, String role, String filterCache, IFormView view) {
        this.modelId = modelId;
        this.role = role;
        this.filterCache = filterCache;
        this.view = view;
    }

    /** Counts the current task's processes by state and shows them again (page cache "taskStatusCount"). */
    public void refreshStatusPanel() {
        IPageCache pageCache = view.getPageCache();
        Long taskId = IDUtils.toLong(pageCache.get("current_task"));
        Map<String, Integer> counts = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", "state",
                new QFilter[]{new QFilter("task", "=", taskId)})) {
            counts.merge(String.valueOf(row.getString("state")), 1, Integer::sum);
        }
        pageCache.put("taskStatusCount", SerializationUtils.toJsonString(counts));
        view.updateView("tasktree");
    }
}
