/*
 * Builds the data an Excel client uses to list report templates: report tasks grouped under a tree
 * of template catalogs, the report schemes of a model, and the entity set of a scheme's reporting
 * range. getExcelReportList reads ids from a parameter map and loads the scheme. It asks
 * ReportPreparationListHelper for the range entities and template ids, then loads templates and
 * report processes. filterEntityInTemplate prunes the process list in place. The pruned list, the
 * scheme assignment id and the submit orgs then go to buildExcelMap, which nests rows under
 * catalogs through the recursive BuildCatalogTree.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeEntity;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.report.TemplateCatalog;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateEntityPermHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 获取excel上报表
 */
public class ExcelReportHelper {
    /**
     * Keys are read in camelCase ("modelId", "orgId" and so on), and only a single organisation id
     * is taken from the map.
     */
    public List<TemplateCatalog> getExcelReportList(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        Long periodId = IDUtils.toLong(param.get("periodId"));
        Long versionId = IDUtils.toLong(param.get("versionId"));
        Long dataTypeId = IDUtils.toLong(param.get("dataTypeId"));
        Long orgId = IDUtils.toLong(param.get("orgId"));
        // The process query takes a set of orgs, so the one org id is wrapped in a set; when orgId
        // is null the set stays empty and the check below returns early.
        Set<Long> orgIds = new HashSet<>(1);
        if (orgId != null) {
            orgIds.add(orgId);
        }
        List<TemplateCatalog> templateCatalogs = new ArrayList<>(16);
        // Any missing id gives an empty list rather than an error, and so does a scheme id with no
        // stored scheme.
        if (modelId == null || CollectionUtils.isEmpty(orgIds) || schemeId == null || periodId == null || versionId == null || dataTypeId == null) {
            return templateCatalogs;
        }

        DynamicObject scheme = getScheme(schemeId);
        if (scheme == null) {
            return templateCatalogs;
        }

        // The scheme's org view is passed to every later lookup that resolves entity trees and
        // ranges, so all of them work on the same view.
        Long orgViewId = scheme.getLong("orgview.id");


        // The entity set is limited by the scheme's business range and org view and is then used
        // to pick the template ids; the empty map handed along here is reused later by
        // filterEntityInTemplate.
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        // 获取方案引用页面的实体
        Map<Long, Set<Long>> entityIdQuoteInTemplate = new HashMap<>(16);
        Set<Long> temp = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId,
                scheme.getLong("bizrange.id"), orgViewId);

        // 获取报表
        Set<Long> templateIdSet = reportPreparationListHelper.getTemplateTreeIdSet(
                modelId, schemeId, orgViewId, temp, entityIdQuoteInTemplate);

        // Order matters: filterEntityInTemplate removes entries from reportProcessList in place,
        // so it has to run before submit orgs are gathered and rows are built from that list.
        Map<Long, DynamicObject> templates = getTemplates(templateIdSet);
        // 获取任务列表
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance()
                .getReportProcessList(modelId, periodId, dataTypeId, versionId, orgIds,
                        templateIdSet);

        // 移除引用到页面的模板实体成员
        filterEntityInTemplate(modelId, schemeId, orgViewId, reportProcessList, entityIdQuoteInTemplate, templateIdSet);
        // 获取流程
        Long schemeAssignId = getSchemeAssignId(modelId, schemeId, periodId, versionId, dataTypeId);
        // 获取提交组织
        Map<Long, DynamicObject> submitOrgs = getSubmitOrg(reportProcessList);
        // 组装数据
        templateCatalogs = buildExcelMap(modelId, orgViewId, reportProcessList, templates, schemeAssignId, submitOrgs);
        // The result holds only root catalogs; child catalogs and their templates hang under them.
        return templateCatalogs;
    }

    /**
     * 获取方案列表
     *
     * @param param 参数
     * @return 方案列表
     */
    public List<ExcelRptSchemeEntity> getRptScheme(Map<String, Object> param) {
        // 获取modelId
        Long modelId = IDUtils.toLong(param.get("modelid"));
        // The same filter object is used twice: first it selects this model's scheme assignments,
        // then it is narrowed to the assigned scheme ids. The key here is lowercase "modelid",
        // unlike the other methods.
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        // 分配任务中的方案列表
        DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme_id", filter.toArray());
        // 方案id
        List<Long> schemeIdList = Arrays.stream(assignList)
                .map(dyObj -> dyObj.getLong("scheme_id"))
                .collect(Collectors.toList());
        // QFilter.and adds to this filter, so the scheme query needs both the model match and an
        // id among the assigned schemes. A scheme assigned several times can repeat in the list,
        // and inside an IN condition the repeat does not change which rows match.
        filter.and("id", QCP.in, schemeIdList);
        // 查询方案
        List<ExcelRptSchemeEntity> returns = new ArrayList<>(16);
        // The DataSet is closed by try-with-resources; rows arrive newest id first because of "id
        // desc".
        try (DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_rptscheme", "id,number,name,modifydate,bizrange.id,orgview.id",
                filter.toArray(), "id desc")) {
        // Each scheme row becomes one entity, which carries the model id from the request rather
        // than from the row.
        dimData.forEach(row -> {
            ExcelRptSchemeEntity rptScheme = new ExcelRptSchemeEntity();
            rptScheme.setModelId(modelId);
            rptScheme.setId(row.getLong("id"));
            rptScheme.setNumber(row.getString("number"));
            rptScheme.setName(row.getString("name"));
            rptScheme.setModifyTime(row.getDate("modifydate"));
            rptScheme.setOrgviewId(row.getLong("orgview.id"));
            rptScheme.setBizRangeId(row.getLong("bizrange.id"));
            returns.add(rptScheme);
        });
        }
        // Holds one entry for each assigned scheme of the model that the query returns.
        return returns;
    }

    /**
     * 根据报表方案获取对应的报送范围实体
     *
     * @param param 参数
     * @return 报表范围实体
     */
    public Set<Long> getEntityIdsByRptScheme(Map<String, Object> param) {
        // No null checks here; the ids, possibly null, go straight to the helper, which decides
        // the result.
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long schemeId = IDUtils.toLong(param.get("schemeId"));
        Long bizRangeId = IDUtils.toLong(param.get("bizRangeId"));
        Long orgviewId = IDUtils.toLong(param.get("orgviewId"));
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        Set<Long> rangeEntityIdList = reportPreparationListHelper.getEntityTreeIdSet(modelId, schemeId,
                bizRangeId, orgviewId);
        // The same entity-tree lookup that getExcelReportList uses to choose templates.
        return rangeEntityIdList;
    }

    /**
     * 获取方案
     *
     * @param schemeId
     * @return
     */
    private DynamicObject getScheme(Long schemeId) {
        // Only the orgview and bizrange fields are loaded, which is all getExcelReportList reads
        // from the scheme.
        if (schemeId != null) {
            // 获取数据
            QFilter qFilter = new QFilter("id", QCP.equals, schemeId);
            // 查询方案
            return BusinessDataServiceHelper.loadSingle("eb_rptscheme",
                    "orgview, bizrange", qFilter.toArray());
        }
        // A null id gives null, which the caller treats like a missing scheme.
        return null;
    }

    /**
     * 获取流程
     * @param modelId
     * @param schemeId
     * @param periodId
     * @param versionId
     * @param dataTypeId
     * @return
     */
    private Long getSchemeAssignId(Long modelId, Long schemeId, Long periodId, Long versionId, Long dataTypeId) {
        // 0L, not null, means "no assignment"; the value is copied into every row as the task
        // process id.
        if (modelId == null || schemeId == null || periodId == null || versionId == null || dataTypeId == null) {
            return 0L;
        }
        // 分配任务中的对应流程
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        // The period id is matched against the assignment's "year" field.
        qFilter.and("year", QCP.equals, periodId);
        qFilter.and("scheme", QCP.equals, schemeId);
        qFilter.and("version", QCP.equals, versionId);
        qFilter.and("datatype", QCP.equals, dataTypeId);
        // queryOne yields one row, or null when nothing matches, which falls through to 0L.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        if (dynamicObject != null){
            return dynamicObject.getLong("id");
        }
        return 0L;
    }

    /**
     * 获取提交组织的map
     *
     * @param reportProcessList
     * @return
     */
    private Map<Long, DynamicObject> getSubmitOrg(List<ReportProcess> reportProcessList) {
        // Returns an empty map for no processes, so buildExcelMap simply leaves submit-org fields
        // unset.
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(reportProcessList)) {
            return map;
        }
        // A set removes repeated submit entities, so each entity is queried once even when many
        // processes share it.
        Set<Long> submitOrgIds = new HashSet<>(16);
        for (ReportProcess reportProcess : reportProcessList) {
            submitOrgIds.add(reportProcess.getSubmitEntity());
        }
        // 获取数据
        QFilter qFilter = new QFilter("id", QCP.in, submitOrgIds);
        // 查询实体
        DynamicObjectCollection submitOrgs = QueryServiceHelper.query("epm_entitymembertree",
                "id,name,number", qFilter.toArray());
        // Keyed by entity id so buildExcelMap can look up each process's submit entity directly.
        if (!CollectionUtils.isEmpty(submitOrgs)) {
            for (DynamicObject dynamicObject : submitOrgs) {
                map.put(dynamicObject.getLong("id"), dynamicObject);
            }
        }
        return map;
    }

    /**
     * 获取报表的map
     * @param ids
     * @return
     */
    private Map<Long, DynamicObject> getTemplates(Set<Long> ids) {
        // Template rows are keyed by id; a process whose template id is absent here is skipped
        // when rows are built.
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(ids)) {
            return map;
        }
        // 查询模板
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        // 查询实体
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_templateentity",
                "id,number,name,templatetype,dataunit,templatecatalog.id,templatecatalog.name,templatecatalog.number,templatecatalog.parent",
                qFilter.toArray());
        // The selected fields include the catalog id, name, number and parent that each row
        // copies.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return map;
    }

    /**
     * 组装按照报表目录分类数据
     * @param modelId
     * @param orgViewId
     * @param reportProcessList
     * @param templates
     * @param schemeAssignId
     * @param submitOrgs
     * @return
     */
    private List<TemplateCatalog> buildExcelMap(Long modelId, Long orgViewId,
                                                List<ReportProcess> reportProcessList,
                                                Map<Long, DynamicObject> templates,
                                                Long schemeAssignId,
                                                Map<Long, DynamicObject> submitOrgs) {
        // No processes or no templates means no catalogs at all, not even empty catalog nodes.
        List<TemplateCatalog> templateCatalog = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(reportProcessList) || templates.isEmpty()) {
            return templateCatalog;
        }

        // One ExcelReportList per process whose template was loaded; the list keeps the process
        // order.
        List<ExcelReportList> excelReportLists = new ArrayList<>(reportProcessList.size());
        for (ReportProcess reportProcess : reportProcessList) {
            DynamicObject template = templates.get(reportProcess.getTemplateId());
            // Skips processes whose template was not found, for instance one outside
            // templateIdSet.
            if (template == null) {
                continue;
            }
            ExcelReportList excelReportList = new ExcelReportList();
            // 模板
            ExcelReportList.ExcelReportBaseInfo baseInfo = new ExcelReportList.ExcelReportBaseInfo();
            baseInfo.setModelId(modelId);
            baseInfo.setTemplateId(template.getLong("id"));
            baseInfo.setTemplateName(template.getString("name"));
            baseInfo.setTemplateNumber(template.getString("number"));
            // The "template type" slot holds the template's catalog id, not the templatetype
            // field; the catalog tree code matches rows to nodes by this value.
            baseInfo.setTemplateType(template.getLong("templatecatalog.id"));
            baseInfo.setTemplateTypeName(template.getString("templatecatalog.name"));
            baseInfo.setTemplateTypeNumber(template.getString("templatecatalog.number"));
            baseInfo.setParentId(template.getLong("templatecatalog.parent"));
            baseInfo.setProcessId(reportProcess.getId());
            // Every row gets the same scheme assignment id, 0 when none was found.
            baseInfo.setTaskProcessId(schemeAssignId);

            baseInfo.setOrgId(reportProcess.getEntityId());
            baseInfo.setOrgViewId(orgViewId);
            // Every row is marked as a report process.
            baseInfo.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            baseInfo.setReportType(template.getString("templatetype"));
            baseInfo.setDataUnit(template.getInt("dataUnit"));
            excelReportList.setBaseInfo(baseInfo);
            // 其他属性
            ExcelReportList.ExcelReportOtherInfo otherInfo = new ExcelReportList.ExcelReportOtherInfo();
            //报表状态
            otherInfo.setReportStatus(getStatus(reportProcess.getStatus()));
            // 提交组织
            DynamicObject submitOrg = submitOrgs.get(reportProcess.getSubmitEntity());
            // When the submit entity is not found, the submit org id, number and name are left
            // unset.
            if (submitOrg != null) {
                otherInfo.setSubmitOrgId(submitOrg.getLong("id"));
                otherInfo.setSubmitOrgNumber(submitOrg.getString("number"));
                otherInfo.setSubmitOrgName(submitOrg.getString("name"));
            }
            otherInfo.setSubmitor(reportProcess.getSubmitUserName());
            excelReportList.setOtherInfo(otherInfo);
            excelReportLists.add(excelReportList);
        }
        //找报表分组
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        // Only enabled catalogs of this model make up the tree.
        qFilter.and("enable", QCP.equals, "1");
        DynamicObjectCollection catalogs = QueryServiceHelper
                .query("eb_templatecatalog", "id,name,number,parent.id,longnumber,sequence", qFilter.toArray(), "sequence ASC");
        // A parent id of 0 marks a root catalog.
        List<DynamicObject> catalogRootNodes = catalogs.stream().filter(x -> x.getLong("parent.id") == 0)
                .collect(Collectors.toList());
        // Replaces the empty list from the start now that the root count is known.
        templateCatalog  = new ArrayList<>(catalogRootNodes.size());
        for (DynamicObject catalog : catalogRootNodes) {
            TemplateCatalog currentCatalog = new TemplateCatalog();
            currentCatalog.setId(catalog.getLong("id"));
            currentCatalog.setName(catalog.getString("name"));
            currentCatalog.setNumber(catalog.getString("number"));
            currentCatalog.setLongNumber(catalog.getString("longnumber"));
            currentCatalog.setDesq(catalog.getInt("sequence"));
            currentCatalog.setParentId(catalog.getLong("parent.id"));
            currentCatalog.setTemplates(excelReportLists.stream()
                    .filter(k -> {
                        // A row is put in the catalog whose id equals its template's catalog id. A
                        // row whose catalog is disabled or missing from the query appears in no
                        // node, so it is not returned.
                        return k.getBaseInfo().getTemplateType() == catalog.getLong("id");
                    })
                    .collect(Collectors.toList()));
            // Fills in children recursively, using the same flat catalog list and row list.
            BuildCatalogTree(currentCatalog, catalogs, excelReportLists);
            templateCatalog.add(currentCatalog);
        }
       return templateCatalog;

    }

    /**
     * 创建分类树
     * @param currentCatalog
     * @param catalogs
     * @param templates
     */
    private void BuildCatalogTree(TemplateCatalog currentCatalog, DynamicObjectCollection catalogs, List<ExcelReportList> templates) {
        // Children are the catalogs whose parent id equals this node's id; each one gets its own
        // matching rows, just as the roots do. Every call scans the whole catalog list, so the
        // work grows with the number of nodes times the number of catalogs.
        List<TemplateCatalog> childCatalog = catalogs.stream().filter(x -> x.getLong("parent.id") == currentCatalog.getId())
                .map(x -> {
                    TemplateCatalog catalog1 = new TemplateCatalog();
                    catalog1.setId(x.getLong("id"));
                    catalog1.setName(x.getString("name"));
                    catalog1.setNumber(x.getString("number"));
                    catalog1.setLongNumber(x.getString("longnumber"));
                    catalog1.setDesq(x.getInt("sequence"));
                    catalog1.setParentId(x.getLong("parent.id"));
                    catalog1.setTemplates(templates.stream()
                            .filter(k -> {
                                return k.getBaseInfo().getTemplateType() == x.getLong("id");
                            })
                            .collect(Collectors.toList()));
                    return catalog1;
                }).collect(Collectors.toList());
        // Set even when empty, so every node ends up with a (possibly empty) child list.
        currentCatalog.setChilderns(childCatalog);
        // Recursion stops at catalogs that no other catalog names as parent.
        for (TemplateCatalog catalog : childCatalog) {
            BuildCatalogTree(catalog, catalogs, templates);
        }
    }

    /**
     * Turns a process status code into a localized label: "0" not compiled, "7" compiling, "3"
     * submitted, "9" read-only, "5" audited, anything else "no status". A null code would make the
     * string switch throw NullPointerException.
     */
    private String getStatus(String intStatus) {
        String status;
        switch (intStatus) {
            case "0":
                status = ResManager.loadKDString("未编制", "ExcelReportHelper_1", "epm-eb-formplugin");
                break;
            case "7":
                status = ResManager.loadKDString("编制中", "ExcelReportHelper_2", "epm-eb-formplugin");
                break;
            case "3":
                status = ResManager.loadKDString("已提交", "ExcelReportHelper_3", "epm-eb-formplugin");
                break;
            case "9":
                status = ResManager.loadKDString("只读", "ExcelReportHelper_4", "epm-eb-formplugin");
                break;
            case "5":
                status = ResManager.loadKDString("已审核", "ExcelReportHelper_5", "epm-eb-formplugin");
                break;
            default:
                status = ResManager.loadKDString("无状态", "ExcelReportHelper_6", "epm-eb-formplugin");
        }
        return status;
    }

    /**
     * 过滤引用到页面的模板实体
     * @param modelId
     * @param schemeId
     * @param orgViewId
     * @param reportProcessList
     * @param entityIdQuoteInTemplate
     * @param templateIdSet
     */
    private void filterEntityInTemplate(Long modelId, Long schemeId, Long orgViewId,
                                        List<ReportProcess> reportProcessList,
                                        Map<Long, Set<Long>> entityIdQuoteInTemplate, Set<Long> templateIdSet) {
        // Without a model cache nothing is removed and the list passes through unchanged.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (modelCacheHelper == null) {
            return;
        }

        TemplateEntityPermHelper templateEntityPermHelper = new TemplateEntityPermHelper();
        // 获取实体成员allId
        Map<Long, Set<Long>> entityRangeMap = new HashMap<>(16);
        // entityRangeMap goes in empty; its keys afterwards give the dispatch entities whose full
        // ALL range is expanded below. The returned map gives, per template id, the entities it is
        // dispatched to.
        Map<Long, Set<Long>> templateEntityRangeMap = templateEntityPermHelper.getTemplateEntityRangeMap(schemeId,
                modelCacheHelper, orgViewId, entityRangeMap);
        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();

        // When the caller's map is empty, the quote map is computed here; this only replaces the
        // local reference, so the caller's map is unchanged.
        if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
            entityIdQuoteInTemplate = reportPreparationListHelper.entityIdQuoteInTemplate(templateIdSet,
                    modelCacheHelper, schemeId, orgViewId, modelId);
        }
        // 引用实体的页面维度报表是allId
        Set<Long> quoteTemplateIdSetInPageDim = reportPreparationListHelper
                .getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // 分发实体的allId
        Set<Long> dispatchEntityIds = entityRangeMap.keySet();
        // 获取分发实体的allId
        Map<Long, Set<Long>> entityAllRangeMap = new HashMap<>(16);
        // Each dispatch entity is expanded to its ALL range in the scheme's org view, for the
        // intersection test further down.
        for (Long entityId : dispatchEntityIds) {
            Set<Long> longs = reportPreparationListHelper.parseEntityRangeIdSet(modelCacheHelper, orgViewId, entityId,
                    RangeEnum.ALL.getIndex());
            entityAllRangeMap.put(entityId, longs);
        }

        Set<Long> temp = null;
        // With no template-to-entity ranges at all, no process is removed.
        if (templateEntityRangeMap != null && templateEntityRangeMap.size() > 0) {
            Iterator<ReportProcess> iterator = reportProcessList.iterator();
            while (iterator.hasNext()) {
                ReportProcess reportProcess = iterator.next();
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();

                // Decision per process: remove it if its template has no dispatched entities or
                // its entity is not one of them. Keep it if the template is in the page-dimension
                // set. Otherwise it needs quote data: remove it if there is none, or if the
                // template quotes no entities, or if none of the quoted entities falls in the
                // process entity's ALL range.
                Set<Long> dispatchEntityId = templateEntityRangeMap.get(templateId);
                if (CollectionUtils.isEmpty(dispatchEntityId)) {
                    iterator.remove();
                } else if (!dispatchEntityId.contains(entityId)) {
                    iterator.remove();
                } else if (CollectionUtils.isNotEmpty(quoteTemplateIdSetInPageDim)
                        && quoteTemplateIdSetInPageDim.contains(templateId)) {
                    // 引用到页面的报表
                } else if (entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0) {
                    iterator.remove();
                } else {
                    // 引用到报表的页面维度
                    Set<Long> entityInTemplate = entityIdQuoteInTemplate.get(templateId);
                    if (CollectionUtils.isEmpty(entityInTemplate)) {
                        iterator.remove();
                    } else {
                        // Example: entity 10 with ALL range {10,11,12} and a template that quotes
                        // {12,20} leaves {12}, so the process stays; a template that quotes only
                        // {20} leaves nothing, so it is removed.
                        Set<Long> allRangeEntity = entityAllRangeMap.get(entityId);
                        // A fresh copy is made so that retainAll does not change the set stored in
                        // entityIdQuoteInTemplate, which later processes of the same template read
                        // again.
                        temp = new HashSet<>(16);
                        temp.addAll(entityInTemplate);
                        temp.retainAll(allRangeEntity);
                        if (CollectionUtils.isEmpty(temp)) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

}
