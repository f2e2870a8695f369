/*
 * Builds the report list of the task-execution page from two queries. The first reads the task
 * processes that match a task and org filter. The second reads the model's report processes whose
 * org and template appear among those task processes. getTaskProcessFilter chooses one task when
 * taskId gives a non-empty id, and otherwise every task of the task package. It also limits the
 * orgs to the current org and, unless onlyCurrentOrg is set, the members the model cache lists
 * under it. getTaskProcessList reuses the same filter with one more condition for a template.
 */
package kd.epm.eb.formplugin.task.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The report list of the task-execution page: the task processes (eb_taskprocess) of the current
 * task (or of every task of the task package) for the current org, and its subordinate orgs
 * unless only the current org is asked for, each with the report process of its org and template.
 */
public class ListPanelDraw {

    /** The items of the list, one a task process. */
    public List<ListItemInfo> listData = new ArrayList<>(16);

    /** The report processes of the items, by "orgId#templateId". */
    public Map<String, ReportProcess> reportProcessMap = new HashMap<>(16);

    /**
     * The inputs are kept as given. taskPackage, orgId and taskId are strings, turned into ids
     * with IDUtils.toLong each time a filter is built.
     */
    private final Long modelId;
    private final String userRole;
    private final String taskPackage;
    private final String orgId;
    private final String taskId;
    private final String filterCache;
    private final IFormView view;
    private final boolean onlyCurrentOrg;

    public ListPanelDraw(Long modelId, String userRole, String taskPackage, String orgId, String taskId,
                         String filterCache, IFormView view, boolean onlyCurrentOrg) {
        this.modelId = modelId;
        this.userRole = userRole;
        this.taskPackage = taskPackage;
        this.orgId = orgId;
        this.taskId = taskId;
        this.filterCache = filterCache;
        this.view = view;
        this.onlyCurrentOrg = onlyCurrentOrg;
    }

    /**
     * Fills the list. With onlyOwn, only the task processes the user executes; a filter text
     * (filterCache) keeps the items whose template name or number holds it.
     */
    public void build(boolean onlyOwn) {
        // Both public collections are emptied first, so each build replaces the previous result
        // instead of adding to it.
        listData.clear();
        reportProcessMap.clear();
        QFilter filter = getTaskProcessFilter();
        if (onlyOwn) {
            // getTaskProcessFilter makes a new filter on every call, so this executor condition
            // does not carry over to later builds.
            filter.and("executor", "=", UserUtils.getUserId());
        }
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject taskProcess : QueryServiceHelper.query("eb_taskprocess", "id, task, org, template, template.name, template.number",
                filter.toArray(), "id")) {
            // The text filter runs in memory, after the query. String.valueOf turns a null name or
            // number into "null" before contains is called. For example, "BS" keeps a process
            // whose template number is "BS01" even if its name lacks "BS". A null or empty
            // filterCache keeps every row.
            if (filterCache != null && !filterCache.isEmpty()
                    && !String.valueOf(taskProcess.getString("template.name")).contains(filterCache)
                    && !String.valueOf(taskProcess.getString("template.number")).contains(filterCache)) {
                continue;
            }
            ListItemInfo item = new ListItemInfo(taskProcess.getLong("id"), taskProcess.getLong("task"),
                    taskProcess.getLong("org"), taskProcess.getLong("template"));
            listData.add(item);
            // Gathering the org and template ids here lets one report-process query serve all
            // items.
            orgIds.add(item.orgId);
            templateIds.add(item.templateId);
        }
        // With no items, the report-process queries are skipped and reportProcessMap stays empty.
        if (listData.isEmpty()) {
            return;
        }
        // The filter pairs every org with every template, so it can return processes for pairs no
        // item has. Those only add map entries that no item looks up.
        QFilter processFilter = new QFilter("model", "=", modelId);
        processFilter.and("entity", "in", orgIds);
        processFilter.and("template", "in", templateIds);
        Set<Long> processIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocess", "id", processFilter.toArray())) {
            processIds.add(row.getLong("id"));
        }
        for (ReportProcess process : ReportProcessServiceImpl.getInstance().getReportProcessList(processIds)) {
            // The key has the same form that ListItemInfo.getReportProcessKey builds, so org 1001
            // and template 2002 give "1001#2002". putIfAbsent keeps the first process returned for
            // a pair.
            reportProcessMap.putIfAbsent(process.getEntityId() + "#" + process.getTemplateId(), process);
        }
    }

    /** The task processes of the template for the lists' tasks and orgs. */
    public DataSet getTaskProcessList(Long templateId) {
        QFilter filter = getTaskProcessFilter();
        filter.and("template", "=", templateId);
        // The rows come ordered by id, and the class name is passed as the DataSet's algo key.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "eb_taskprocess", "id, task, org, template", filter.toArray(), "id");
    }

    private QFilter getTaskProcessFilter() {
        QFilter filter;
        Long task = IDUtils.toLong(taskId);
        // An id that IDUtils.isEmptyLong treats as empty falls back to every eb_task whose
        // tasklist is the task package.
        if (!IDUtils.isEmptyLong(task)) {
            filter = new QFilter("task", "=", task);
        } else {
            Set<Long> taskIds = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("eb_task", "id",
                    new QFilter[]{new QFilter("tasklist", "=", IDUtils.toLong(taskPackage))})) {
                taskIds.add(row.getLong("id"));
            }
            // A task package with no tasks gives an empty in-list, and then no task process can
            // match.
            filter = new QFilter("task", "in", taskIds);
        }
        filter.and("org", "in", getOrgIds());
        return filter;
    }

    private Set<Long> getOrgIds() {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        Long org = IDUtils.toLong(orgId);
        // The current org is always in the set and comes first, even when the model cache does not
        // know it.
        orgIds.add(org);
        if (!onlyCurrentOrg) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // The org is looked up as a member of the Entity dimension. If it is not found, only
            // the org itself is used.
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), org);
            if (member != null) {
                for (Member child : modelCache.getChildren(member, true)) {
                    orgIds.add(child.getId());
                }
            }
        }
        return orgIds;
    }

    public String getUserRole() {
        return userRole;
    }

    public IFormView getView() {
        return view;
    }

    /** One task process of the list. */
    public static class ListItemInfo {

        /**
         * The ids of one eb_taskprocess row. build uses orgId and templateId to gather the
         * report-process query, and getReportProcessKey uses them to find the item's process.
         */
        private final Long taskProcessId;
        private final Long taskId;
        private final Long orgId;
        private final Long templateId;

        public ListItemInfo(Long taskProcessId, Long taskId, Long orgId, Long templateId) {
            this.taskProcessId = taskProcessId;
            this.taskId = taskId;
            this.orgId = orgId;
            this.templateId = templateId;
        }

        /** The key of its report process in reportProcessMap. */
        public String getReportProcessKey() {
            return orgId + "#" + templateId;
        }

        public Long getTaskId() {
            return taskId;
        }

        public Long getTaskProcessId() {
            return taskProcessId;
        }
    }
}
