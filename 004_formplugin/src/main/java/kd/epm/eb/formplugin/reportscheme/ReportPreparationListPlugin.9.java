package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.DataSetHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener {

    private AbstractReportPlugin abstractReportPlugin = null;

    private List<ReportProcess> reportProcessList = new ArrayList<>(16); // 待展示的全量数据
    private Map<String, TreeNode> orgTreeNodesCacheMap = new LinkedHashMap<>(16); // 树节点缓存

    /**
     * 通过过滤容器条件过滤
     *
     * @param reportProcessList
     */
    private void filterReportProcessListByFilter(List<ReportProcess> reportProcessList) {
        // 获取页面过滤器的查询条件
        List<QFilter> qFilters = new ArrayList<>(10);
        String qFilterStr = getPageCache().get("qFilters");
        if (StringUtils.isNotEmpty(qFilterStr)) {
            qFilters = (List<QFilter>) SerializationUtils.deSerializeFromBase64(qFilterStr);
        }
        // 获取快速过滤查询条件
        String fastFilterStr = getPageCache().get("fastFilters");
        List<List<QFilter>> fastFilters = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(fastFilterStr)) {
            fastFilters = (List<List<QFilter>>) SerializationUtils.deSerializeFromBase64(fastFilterStr);
        }
        // 进行qFilters的筛选
        Iterator<ReportProcess> iterator = reportProcessList.iterator();

        while (iterator.hasNext()) {
            ReportProcess next = iterator.next();
            Map<String, Object> propMap = getPropsMap(next);
            // The filter helpers are fetched for every row. Each row gets a new evaluator bound to
            // that row's property map.
            ConditionUtils utils = ConditionUtils.get();
            ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
            evaluator.setValues(propMap);
            // 标记，是否需要移除
            boolean needRemove = false;
            // Page filters are combined with AND. The first filter that fails marks the row for
            // removal.
            for (QFilter qFilter : qFilters) {
                boolean run = utils.run(qFilter, evaluator);
                if (!run) {
                    needRemove = true;
                    break;
                }
            }
            // 进行快速过滤查询
            if (!needRemove) {
                // Fast filters are AND across groups and OR within a group. A row must match at
                // least one filter in every group. A group with no filters never matches, so it
                // removes every row.
                for (List<QFilter> fastFilterList : fastFilters) {
                    // 标记fast属性筛选通过
                    boolean fastCheck = false;
                    for (QFilter qFilter : fastFilterList) {
                        boolean ff = utils.run(qFilter, evaluator);
                        if (ff) {
                            fastCheck = true;
                            break;
                        }
                    }
                    if (!fastCheck) {
                        needRemove = true;
                        break;
                    }
                }
            }
            // 移除
            if (needRemove) {
                // Rows are removed through the iterator, so the caller's list is changed in place
                // while it is walked.
                iterator.remove();
            }
        }
    }

    /**
     * 获取属性值的集合Map,包含实体属性的id
     *
     * @param reportProcess
     * @return
     */
    private Map<String, Object> getPropsMap(ReportProcess reportProcess) {
        // The keys must equal the filter field names used by the filter container, because the
        // evaluator looks up row values by these names. The id entries serve filters built on the
        // id fields, such as "template.id".
        Map<String, Object> propMap = new HashMap<>(16);
        propMap.put("template.name", reportProcess.getTemplateName());
        propMap.put("template.number", reportProcess.getTemplateNumber());
        propMap.put("entity.name", reportProcess.getEntityName());
        propMap.put("status", reportProcess.getStatus());
        propMap.put("modifydate", reportProcess.getModifyDate());
        propMap.put("modifier.name", reportProcess.getModifierName());
        propMap.put("submituser.name", reportProcess.getSubmitUserName());

        propMap.put("submituser.id", reportProcess.getSubmitUser());
        propMap.put("template.id", reportProcess.getTemplateId());
        propMap.put("entity.id", reportProcess.getEntityId());
        propMap.put("modifier.id", reportProcess.getModifier());
        return propMap;
    }

    /**
     * 检查方案是否分配
     *
     * @return 是否已分配
     */
    private Boolean checkSchemeAssign() {
        // True only when an assignment matches the scheme, period, version and data type together.
        QFilter qFilter = new QFilter("scheme", "=", getSchemeId());
        qFilter.and("year", "=", getPeriodId());
        qFilter.and("version", "=", getVersionId());
        qFilter.and("datatype", "=", getDataTypeId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
        return dynamicObject != null;
    }

    /**
     * 获取数据
     *
     * @param templateEntityList 模版实体
     * @return 报表过程集合
     */
    private List<ReportProcess> getReportProcessList(List<TemplateEntityDto> templateEntityList) {
        List<ReportProcess>  result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(templateEntityList)) {
            return result;
        }
        List<TemplateEntityDto> filter = new ArrayList<>(16);
        long leftCurrentEntityId = getLeftCurrentEntityId();
        // On the template tab with no selected node, every template-entity pair is kept.
        if ("templatetab".equals(getCurrentTab())) { // 按照左侧选中的节点筛选
            List<String> nodeIdList = getLeftTreeNodeIds(false);
            if (CollectionUtils.isNotEmpty(nodeIdList)) {
                for (TemplateEntityDto templateEntityDto : templateEntityList) {
                    // Template ids are turned into strings, because tree node ids are strings.
                    if (nodeIdList.contains(templateEntityDto.getTemplateId() + "")) {
                        filter.add(templateEntityDto);
                    }
                }
            } else {
                filter.addAll(templateEntityList);
            }
        } else if ("orgtab".equals(getCurrentTab())) { // 按照组织树筛选
            // 两种情况，一种是递归，一种是不递归
            if (!BooleanUtils.isTrue(getOrgAllChildChkValue())) { // 不递归加载的话呢，就选中一个实体
                for (TemplateEntityDto templateEntityDto : templateEntityList) {
                    if (templateEntityDto.getEntityId().equals(leftCurrentEntityId)) {
                        filter.add(templateEntityDto);
                    }
                }
            } else {
                filter.addAll(templateEntityList);
            }
        }
        // An unknown tab, or nothing left after narrowing, returns an empty list without calling
        // the aggregation service.
        if(CollectionUtils.isEmpty(filter)){
            return new ArrayList<>(16);
        }
        BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(getModelId(), getSchemeOrgViewId(), getPeriodId(), getDataTypeId(), getVersionId(), filter);
        return ReportProcessAggService.getInstance().getReportProcessList(baseRptProcessRequest);
    }


    /**
     * 获取审批流返回的成功的数据
     *
     * @return
     */
    private List<ReportProcess> getReportProcessFromApprove() {
        List<Long> rptIdList = getRptProcessIdListFromApprove();
        return ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptIdList));
    }

    /**
     * 获取当前选择的期间
     *
     * @return 期间id
     */
    private Long getPeriodId() {
        // 0 stands for "no period selected". Callers pass it on as the id in queries and requests.
        Object year = getModel().getValue("year");
        if (year == null) {
            return 0L;
        }
        return ((DynamicObject) year).getLong("id");
    }

    /**
     * 获取当前选择的数据类型
     *
     * @return 数据类型id
     */
    private Long getDataTypeId() {
        Object datatype = getModel().getValue("datatype");
        if (datatype == null) {
            return 0L;
        }
        return ((DynamicObject) datatype).getLong("id");
    }

    /**
     * 获取当前选择的版本
     *
     * @return 版本id
     */
    private Long getVersionId() {
        Object version = getModel().getValue("version");
        if (version == null) {
            return 0L;
        }
        return ((DynamicObject) version).getLong("id");
    }

    /**
     * 获取审批流返回的
     *
     * @return
     */
    private List<Long> getRptProcessIdListFromApprove() {
        // 从页面获取
        List<Long> result = new ArrayList<>(16);
        String billProcessId = this.getPageCache().get("BILL_PROCESSID");
        // A blank cache entry gives an empty id list, so the service is asked for an empty set.
        if (StringUtils.isBlank(billProcessId)) {
            return result;
        }
        return SerializationUtils.fromJsonString(billProcessId, List.class);
    }


    /**
     * 过滤reportProcessList
     */
    private void filterReportProcessList() {
        // 根据其他条件（下钻树的选中值）
        filterOtherCondition();
        // 条件排序(根据模板编码排序)
        sortReportProcessesByTemplateNumber(reportProcessList);
    }


    /**
     * 过滤掉所有不属于指定模板的ReportProcess
     */
    private void filterOtherCondition() {
        String currentTab = getCurrentTab();
        // Template narrowing applies only on the org tab. Without a focused node the list is left
        // unchanged.
        if("orgtab".equals(currentTab)){
            // 从模版节点树过滤
            TreeView orgTree = getControl("templatecatalogtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
            if (focusNode == null || focusNode.size() == 0) {
                return;
            }
            String id = String.valueOf(focusNode.get("id"));
            cacheTemplateEntityId(id);
            String templateEntityIdStr = getPageCache().get("templateEntityIds");
            if (StringUtils.isNotEmpty(templateEntityIdStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templateEntityIdStr);
                // This replaces the field with a new list. The filtered list only holds processes
                // whose template id is among the ids cached for the focused node.
                reportProcessList = reportProcessList.stream().filter(x -> ids.contains(x.getTemplateId())).collect(Collectors.toList());
            }
        }
    }

    /**
     * 缓存当前dataSet大List
     */
    private void cacheFilterReportProcessList() {
        // An empty result stores "" instead of a cache id, so readers can tell there is nothing to
        // load.
        if (CollectionUtils.isEmpty(reportProcessList)) {
            getPageCache().put("filterListCacheId", "");
            return;
        }
        String cacheId = DataSetHelper.cacheToDataSet(reportProcessList);
        getPageCache().put("filterListCacheId", cacheId);
    }

    /**
     * 当前FilterList的缓存id
     *
     * @return
     */
    private String getFilterListCacheId() {
        return getPageCache().get("filterListCacheId");
    }

    /**
     * 清理缓存
     */
    private void clearCacheId() {
        getPageCache().put("allListCacheId", "");
        getPageCache().put("filterListCacheId", "");
    }


    /**
     * 获取左侧树选中节点ID
     *
     * @return 节点id集合
     */
    public List<String> getLeftTreeNodeIds(Boolean isAllNode) {
        String focusNodeId = getFocusNodeId();
        if (StringUtils.isBlank(focusNodeId)) {
            return new ArrayList<>(16);
        }
        String currentTab = getCurrentTab();
        List<TreeNode> children = new ArrayList<>(16);
        List<String> nodeIds = new ArrayList<>(16);
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        if ("orgtab".equals(currentTab)) {
            TreeNode rootNode = null;
            Map<String, TreeNode> orgTreeNodesCacheMap = getOrgTreeNodesCacheMap();
            if (orgTreeNodesCacheMap == null || orgTreeNodesCacheMap.size() == 0) {
                rebuildOrgTreeCache();
            }
            Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
            // An empty org tree cache, even after a rebuild, clears the entry grid and returns no
            // ids.
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                deleteEntryData();
                return nodeIds;
            }

            if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusNodeId)) {
                TreeNode entityRootNode = reportPreparationListHelper.getEntityRootNode(getModelCacheHelper());
                focusNodeId = entityRootNode.getId();
            }
            rootNode = treeNodesMap.get(focusNodeId);
            children.add(rootNode);
            // Descendants are added when the recursive checkbox is set, or when the caller asks
            // for all nodes.
            if (BooleanUtils.isTrue(getOrgAllChildChkValue()) || isAllNode) {
                getAllChildren(rootNode, children);
            }
            for (TreeNode child : children) {
                // Org node ids carry the business id after '#'. For example "x#123" gives "123".
                // Ids without '#' are skipped.
                String[] split = child.getId().split("#");
                if (split.length < 2)
                    continue;
                nodeIds.add(child.getId().split("#")[1]);
            }
        } else if ("templatetab".equals(currentTab)) {
            rebuildTemplateTreeNodeCache();
            TreeNode rootNode = null;
            Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                rebuildTemplateTreeNodeCache();
            }
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                deleteEntryData();
                return nodeIds;
            }
            rootNode = treeNodesMap.get(focusNodeId);
            children.add(rootNode);
            // On the template tab the selected node and all its descendants are always returned.
            getAllChildren(rootNode, children);
            for (TreeNode child : children) {
                nodeIds.add(child.getId());
            }
        }
        return nodeIds;
    }

    /**
     * 渲染右侧列表
     */
    private void renderRightList() {
        renderList();
    }



    /**
     * 获取指定模型id下的最新的一套下达方案
     *
     * @return
     */
    private DynamicObject getNewestSchemeAssign() {
        QFilter filter = new QFilter("model", "=", getModelId());
        // 按下达时间倒序取第一条，即最新的下达方案
        DynamicObject[] assignList = BusinessDataServiceHelper.load("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray(), "assigntime desc", 1);
        // Returns null when the model has no assignment, so callers must check for it.
        if (assignList == null || assignList.length == 0) {
            return null;
        }
        return assignList[0];
    }

    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    public void filterCurrentUser(QFBuilder qb) {
    }

    /**
     * 过滤容器点击【搜索】
     *
     * @param searchClickEvent
     */
    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();

        // 查询参数
        List<QFilter> qFilters = filterParameter.getQFilters();
        // fast属性值
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        // Both filter sets are kept in the page cache as Base64, because filtering reads them back
        // from there. An empty set is stored as "" so no earlier filters remain.
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters", SerializationUtils.serializeToBase64(qFilterList));
            } else {
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }
        // The stale template catalog entry is dropped before the page data is loaded again.
        getPageCache().remove("templatecatalog");
        initPageData(false, false);
    }

    /**
     * 加工fast成合适的qFilter格式，便于后续业务过滤
     *
     * @param fastQFilters
     * @return
     */
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        // Each fast filter gives exactly one group, even when its value is empty or malformed.
        // That empty group then removes every row in filterReportProcessListByFilter.
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if (StringUtils.isNotEmpty(valueStr)) {
                String[] split = null;
                split = valueStr.split("#");
                // Only a value with exactly one '#' is used. For example
                // "template.name,template.number#ab" gives two "like" filters, one per property,
                // both for "ab".
                if (split.length == 2) {
                    // 属性与值以#分隔，多个属性以,分隔
                    String property = split[0];
                    String value = split[1];
                    if (property.contains(",")) {
                        String[] propertySplit = property.split(",");
                        for (String s : propertySplit) {
                            // 值中含有多个值时，拆分后逐个添加
                            if (value.contains("\b")) {
                                String[] strings = value.split("\b");
                                for (String string : strings) {
                                    QFilter qFilter = new QFilter(s, "like", string);
                                    filters.add(qFilter);
                                }
                            } else {
                                QFilter qFilter = new QFilter(s, "like", value);
                                filters.add(qFilter);
                            }
                        }
                    } else {
                        if (value.contains("\b")) {
                            String[] strings = value.split("\b");
                            for (String string : strings) {
                                QFilter qFilter = new QFilter(property, "like", string);
                                filters.add(qFilter);
                            }
                        } else {
                            QFilter qFilter = new QFilter(property, "like", value);
                            filters.add(qFilter);
                        }
                    }
                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    /**
     * filtercontainer 的beforf7选择事件
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = new ArrayList<>(10);
        // F7 choices are limited to the ids cached for the field. When nothing is cached, no
        // filter is added.
        if (StringUtils.equals("template.name", fieldName)) {
            String templateIdStr = getPageCache().get("templateIds");
            if (StringUtils.isNotEmpty(templateIdStr)) {
                List<Long> templateIds = (List<Long>) SerializationUtils.deSerializeFromBase64(templateIdStr);
                QFilter qFilter = new QFilter("id", "in", templateIds);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("entity.name", fieldName)) {
            String entityStr = getPageCache().get("entityIds");
            if (StringUtils.isNotEmpty(entityStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(entityStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("submituser.name", fieldName)) {
            String submitUserIdStr = getPageCache().get("submitUserIds");
            if (StringUtils.isNotEmpty(submitUserIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(submitUserIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        } else if (StringUtils.equals("modifier.name", fieldName)) {
            String modifierIdStr = getPageCache().get("modifierIds");
            if (StringUtils.isNotEmpty(modifierIdStr)) {
                List<Long> ids = (List<Long>) SerializationUtils.deSerializeFromBase64(modifierIdStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        args.setQfilters(filters);
    }

    private void setWeaveVisible() {
        boolean exist = false;
        String templateId = getPageCache().get("current_rpt");
        if (kd.bos.util.StringUtils.isNotEmpty(templateId)) {
            // The weave description button is shown only when the current template has a weave
            // description record.
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        this.getView().setVisible(Boolean.valueOf(exist), new String[]{"btn_weavedesc"});
    }

    private void updateModelLables() {
        // The model field must hold a value here. Its name is written to both labels.
        String modelname = ((DynamicObject) this.getModel().getValue("model")).getString("name");
        ((Label) this.getControl("modellabel")).setText(modelname);
        ((Label) this.getControl("modellabelrpt")).setText(modelname);
    }

    private RptPluginCommonLogic rptPluginCommonLogic = null;

    private RptPluginCommonLogic getRptPluginCommonLogic() {
        // Created on first use and reused for the rest of this plugin instance.
        if (rptPluginCommonLogic == null) {
            rptPluginCommonLogic = RptPluginCommonLogic.getInstance(this);
        }
        return rptPluginCommonLogic;
    }

    @Override
    public String getMutexKey() {
        return getPageCache().get("mutexKey");
    }

    /**
     * 设置缓存，用于释放锁
     *
     * @param process
     */
    private void cacheMutexKey(ReportProcess process) {
        if (process != null) {
            // The key order is entity, template, version, data type and period. For example
            // "1,2,3,4,5". A null process leaves the previous key in place.
            String mutexKey = String.format("%s,%s,%s,%s,%s", process.getEntityId(), process.getTemplateId(), process.getVersionId(), process.getDataTypeId(), process.getPeriodId());
            getPageCache().put("mutexKey", mutexKey);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The lock is released only when this page needs mutual exclusion.
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        if (rows != null) {
            // The row index starts at the event's start index, so styles land on the right grid
            // rows when only part of the grid is bound.
            int i = e.getStartIndex();
            List<CellStyle> styleList = new ArrayList<>(16);
            for (RowDataEntity rowDataEntity : rows) {
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                String status = dataEntity.getString("status");
                String color;
                // Unprepared maps to the first color and completed to the second. Every other
                // status, including none, maps to the third.
                if (BgTaskStateEnum.UNPREPARED.getName().equals(status)) {
                    color = BgConstant.COLOR[0];
                } else if (BgTaskStateEnum.COMPLETED.getName().equals(status)) {
                    color = BgConstant.COLOR[1];
                } else {
                    color = BgConstant.COLOR[2];
                }
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = this.getView().getControl("billlist_entity");
            entryGrid.setCellStyle(styleList);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // 获取页面缓存参数
        String status = getPageCache().get("status");
        // A preset status from the page cache becomes the only page filter and the default value
        // of the status column.
        if (StringUtils.isNotEmpty(status)) {
            List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                String fieldName = commonFilterColumn.getFieldName();
                if ("status".equals(fieldName)) {
                    List<QFilter> qFilters = new ArrayList<>(1);
                    qFilters.add(new QFilter("status", "=", status));
                    // This overwrites any page filters cached earlier.
                    getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
                    commonFilterColumn.setDefaultValue(status);
                    // The preset is cleared after use so it applies only once.
                    getPageCache().put("status", "");
                }
            }
        }
    }

    @Override
    public void destory() {
        // The report plugin is destroyed only if one was created.
        if(abstractReportPlugin!=null){
            abstractReportPlugin.destory();
        }
    }

    @Override
    public String getBGRPSpecialEntity() {
        Long modelId = getModelId();
        if (NewEbAppUtil.isSpecialBGRPApp(getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            // Returns the special entity only for the special app and a new-style model. Otherwise
            // null.
            return "eb_rptpreparation_nbg";
        }
        return null;
    }

}
