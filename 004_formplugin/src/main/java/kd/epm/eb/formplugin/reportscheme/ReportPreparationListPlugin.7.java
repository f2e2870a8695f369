package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
        TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * Working list of report processes, replaced by the queries and pruned in place by the
     * filters.
     */
    private List<ReportProcess> reportProcessList = new ArrayList<>(16);

    private Set<Long> entityIdSet = new HashSet<>(16);

    private Set<Long> templateIdSet = new HashSet<>(16);

    private Set<Long> currentEntityemplateIdSet = new HashSet<>(16);

    /**
     * Template id to the entity ids quoted in that template; taken from getTemplateQuote, with a
     * computed fallback.
     */
    private Map<Long, Set<Long>> entityIdQuoteInTemplate = null;

    private ReportPreparationListHelper reportPreparationListHelper = null;

    private IModelCacheHelper modelCacheHelper = null;

    /**
    * description：报表类审核界面使用的数据集合
    */
    private void initReportProcessListFromApprove() {
        if(CollectionUtils.isEmpty(reportProcessList)) {
            return;
        }
        //报表类审批初始化报表单据列表数据集合
        filterEntityInTemplate();
        long leftCurrentEntityId = getLeftCurrentEntityId();
        //不包含下级显示当前实体的数据
        if(!BooleanUtils.isTrue(getOrgAllChildChkValue())) {
            List<ReportProcess> reportProcesses = new ArrayList<>(16);
            for (ReportProcess reportProcess : reportProcessList) {
                if(leftCurrentEntityId == reportProcess.getEntityId()) {
                    reportProcesses.add(reportProcess);
                }
            }
            reportProcessList = reportProcesses;
        } else {
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            if(modelCacheHelper == null) {
                return;
            }
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), leftCurrentEntityId);
            // If the selected entity is not in the cache, the list stays as filtered by template
            // range and is not narrowed by entity.
            if (member != null) {
                List<ReportProcess> reportProcesses = new ArrayList<>(16);
                List<Member> member1 = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), member.getNumber(),
                        RangeEnum.ALL.getIndex());
                Set<Long> collect = member1.stream().map(BaseCache::getId).collect(Collectors.toSet());
                for (ReportProcess reportProcess : reportProcessList) {
                    if(collect.contains(reportProcess.getEntityId())){
                        reportProcesses.add(reportProcess);
                    }
                }
                reportProcessList = reportProcesses;
            }
        }
    }

    /**
     * Prunes reportProcessList against the template dispatch range and the entities each template
     * quotes.
     */
    private void filterEntityInTemplate() {
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long modelId = getModelId();
        if(modelCacheHelper == null) {
            return;
        }
        Map<Long, Set<Long>> entityRangeMap = new HashMap<>(16);
        Map<Long, Set<Long>> templateEntityRangeMap = getTemplateEntityPermHelper().getTemplateEntityRangeMap(getSchemeId(), modelCacheHelper, getSchemeOrgViewId(), entityRangeMap);
        entityIdQuoteInTemplate = getTemplateQuote();
        // An empty cached map is treated like a missing one, so it is recomputed from the tables
        // on every call.
        if(entityIdQuoteInTemplate == null || entityIdQuoteInTemplate.size() == 0){
            // 为空,从表中得到
            entityIdQuoteInTemplate = getReportPreparationListHelper().entityIdQuoteInTemplate(templateIdSet,
                    modelCacheHelper, getSchemeId(), getSchemeOrgViewId(), modelId);
        }
        Set<Long> quoteTemplateIdSetInPageDim = getReportPreparationListHelper().getQuoteTemplateIdSetInPageDim(modelCacheHelper, modelId);

        // entityRangeMap starts empty, so its keys come only from what getTemplateEntityRangeMap
        // put into it.
        Set<Long> dispatchEntityIds = entityRangeMap.keySet();
        Map<Long,Set<Long>> entityAllRangeMap = new HashMap<>(16);
        for (Long entityId : dispatchEntityIds) {
            Set<Long> longs = reportPreparationListHelper.parseEntityRangeIdSet(modelCacheHelper, getSchemeOrgViewId(), entityId, RangeEnum.ALL.getIndex());
            entityAllRangeMap.put(entityId, longs);
        }
        Set<Long> temp = null;
        // When the template range map is null or empty, nothing is removed here and every process
        // from the query is kept.
        if(templateEntityRangeMap != null && templateEntityRangeMap.size() > 0){
            Iterator<ReportProcess> iterator = reportProcessList.iterator();
            while (iterator.hasNext()){
                ReportProcess reportProcess = iterator.next();
                // A process survives only if its entity is in its template's dispatch range and,
                // unless the template is quoted in a page dimension, at least one entity quoted by
                // the template lies in that entity's full range.
                Long entityId = reportProcess.getEntityId();
                Long templateId = reportProcess.getTemplateId();
                Set<Long> dispatchEntityId = templateEntityRangeMap.get(templateId);
                if(CollectionUtils.isEmpty(dispatchEntityId)){
                    iterator.remove();
                    continue;
                }else if(!dispatchEntityId.contains(entityId)){
                    iterator.remove();
                    continue;
                }
                //页面维引用的模板直接保留单据
                if(!CollectionUtils.isEmpty(quoteTemplateIdSetInPageDim) && quoteTemplateIdSetInPageDim.contains(templateId)){
                    // Page-dimension templates skip the quote checks below, so they are kept even
                    // when the quote map is empty.
                    continue;
                }else if(null==entityIdQuoteInTemplate || entityIdQuoteInTemplate.size() == 0 ){
                    iterator.remove();
                    continue;
                }
                Set<Long> entityInTemplate = entityIdQuoteInTemplate.get(templateId);
                if(CollectionUtils.isEmpty(entityInTemplate)){
                    iterator.remove();
                    continue;
                }
                Set<Long> allRangeEntity = entityAllRangeMap.get(entityId);
                // 取交集，如果交集是空的那么就需要移除
                temp = new HashSet<>(16);
                temp.addAll(entityInTemplate);
                temp.retainAll(allRangeEntity);
                if(CollectionUtils.isEmpty(temp)){
                    iterator.remove();
                }
            }
        }
    }

    /**
    * description： 获取主表中的单据信息，左树+模板
    */
    public void initReportProcessList() {
        Long modelId = getModelId();
        Long periodId = getPeriodId();
        Long dataTypeId = getDataTypeId();
        Long versionId = getVersionId();
        // Every early return below leaves reportProcessList as it was, so the right list is then
        // built from the previous contents.
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        if (IDUtils.isEmptyLong(periodId) || IDUtils.isEmptyLong(dataTypeId) || IDUtils.isEmptyLong(versionId)) {
            return;
        }
        if (CollectionUtils.isEmpty(templateIdSet) || CollectionUtils.isEmpty(entityIdSet) ) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if(modelCacheHelper == null) {
            return;
        }
        String currentTab = getCurrentTab();
        Set<Long> filterIdSet = new HashSet<>(16);
        List<String> leftTreeNodeIds = null;
        // On the organization tab the left tree holds entities and templateIdSet is the fixed
        // filter; on the template tab the roles swap and entityIdSet is the fixed filter.
        if ("orgtab".equals(currentTab)) {
            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            filterIdSet.addAll(leftTreeNodeIds.stream().map(IDUtils::toLong).collect(Collectors.toSet()));
            if (CollectionUtils.isEmpty(filterIdSet)) {
                return;
            }
            reportProcessList = ReportProcessServiceImpl.getInstance()
                    .getReportProcessList(modelId, periodId, dataTypeId, versionId,
                    filterIdSet, templateIdSet);
        } else {
            //模板维按左树选中的模板查询单据
            leftTreeNodeIds = getLeftTreeNodeIds(false);
            // The template tab ignores the include-children check box.
            Set<Long> collect = leftTreeNodeIds.stream().map(IDUtils::toLong).collect(Collectors.toSet());
            filterIdSet.addAll(collect);
            if (CollectionUtils.isEmpty(filterIdSet)) {
                return;
            }
            reportProcessList = ReportProcessServiceImpl.getInstance()
                    .getReportProcessList(modelId, periodId, dataTypeId, versionId,
                    entityIdSet, filterIdSet);
        }
        //过滤和得到当前主表包含的实体和模板，最基本的数据源
        filterEntityInTemplate();
    }

    /**
     * Rebuilds the process list, the filter fields and the template sets. The catalog tree is
     * rebuilt only on the organization tab and only when asked.
     */
    private void buildRightList(boolean reRebuildCatalogTree){
        try {
            if (isApproveBill()) {
                initReportProcessListFromApprove();
            } else {
                initReportProcessList();
            }
            // Filled before fillFilterInfo and the filter-field pass, so it reflects the process
            // list before those steps.
            currentEntityemplateIdSet.clear();
            currentEntityemplateIdSet.addAll(reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet()));
            //构建过滤字段
            fillFilterInfo(reportProcessList);
            //在单据列表上过滤对应字段
            filterReportProcessListByFilter(reportProcessList);
            //移除未查询到单据的模板
            filterCache();
            //只有在组织tab且需要时，重建模板分类树
            if (StringUtils.equals("orgtab", getCurrentTab()) && reRebuildCatalogTree) {
                // The catalog tree is built from currentEntityemplateIdSet, so this must stay
                // after it is filled.
                cacheTemplateCataLog();
                buildTemplateCatalogTree();
            }
            filterReportProcessList();
            cacheFilterReportProcessList();
        } catch (Exception exception) {
            // Errors are only logged and shown as a tip; initPageData still calls renderRightList
            // afterwards.
            log.error(exception);
            getView().showTipNotification("system is error, please call manager." +ThrowableHelper.toString(exception));
        }
    }

    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        clearCacheId();
        // The cached template quote map is cleared only when the left tree is rebuilt; otherwise
        // filterEntityInTemplate reuses it.
        if (reBuildTree) {
            clearTemplateQuote();
        }
        initTreeData();
        if (reBuildTree) {
            buildLeftTree();
        }
        buildRightList(reRebuildCatalogTree);
        renderRightList();
    }

    private void buildTemplateCatalogTree() {
        TreeView treeView = this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        TreeNode node = buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        // rebuildTemplateCataLogTreeNodeCache reads this JSON back to restore the node map.
        getPageCache().put("templatecatalogtree", SerializationUtils.toJsonString(node));
        treeView.focusNode(node);
    }

    private TreeNode buildTemplateCataNodes() {
        TreeView treeview = this.getControl("templatecatalogtree");
        //构造根节点
        TreeNode catalogRootNode = new TreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类","ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));
        // With no templates in the current processes, the root is returned without an id or
        // children.
        if(CollectionUtils.isEmpty(currentEntityemplateIdSet)) {
            return catalogRootNode;
        }
        QFilter model = new QFilter("model", "=", getModelId());
        String templatecatalogStr = getPageCache().get("templatecatalog");
        if(StringUtils.isEmpty(templatecatalogStr)) {
            cacheTemplateCataLog();
            templatecatalogStr = getPageCache().get("templatecatalog");
        }
        if(StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        Set<Long> templatecatalogIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        //筛选模板分类与当前输入实体动态过滤的模板对应得分类
        QFilter idFilter = new QFilter("id", "in", templatecatalogIds);
        // The root catalog is found by number "root"; without one the root node keeps no id.
        QFilter numberFilter = new QFilter("number", "=", "root");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber", new QFilter[] { model, numberFilter });

        Set<Long> ids = new HashSet<>(16);
        if ( dynamicObject == null ) {
            return catalogRootNode;
        } else {
            ids.add(dynamicObject.getLong("id"));
            catalogRootNode.setId(String.valueOf(dynamicObject.getLong("id")));
        }
        List<DynamicObject> templateCatalog = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber", new QFilter[] { model, idFilter }, "level,sequence");
        if (CollectionUtils.isEmpty(templateCatalog)) {
            return catalogRootNode;
        }
        //得到模板得全部父级分类
        for (DynamicObject object :templateCatalog){
            ids.add(object.getLong("id"));
            // Example: catalog 30 under 20 under root 10 adds 30, 20 and 10 to ids.
            findParentCataLog(ids,object.getLong("id"));
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        //查询数据库中有数据的所有分类数据
        List<DynamicObject> logs = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber", new QFilter[] { model, qFilter }, "level,sequence");
        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(logs);
        if ( childTree != null ) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }
        return catalogRootNode;
    }

    /**
    * description：迭代向上获取父级分类
    */
    private Set<Long> findParentCataLog(Set<Long> ids , Long id){
        // One load per level, and the recursion stops when the parent id is 0. Ids already present
        // are absorbed by the set.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,"eb_templatecatalog", "id,name,number,parent,sequence,longnumber");
        ids.add(id);
        long parent = dynamicObject.getLong("parent.id");
        if (parent != 0) {
            findParentCataLog(ids ,parent);
        }
        return ids;
    }

    private void initModel() {
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", getModelId(), "id,number,name");
        this.getModel().getDataEntity().set("model",modelObj);
        updateModelLables();
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());
    }

    private void buildTemplateTree() {
        TreeView treeView = this.getControl("templatetree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatetab");
        TreeNode catalogRootNode = buildTemplateNodes();
        if(catalogRootNode == null) {
            return;
        }
        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());
        // Insertion order matters: the loop below expands nodes in this order and focuses the
        // first node without data.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
        getPageCache().put("templatetree",SerializationUtils.toJsonString(catalogRootNode));
        List<TreeNode> children =  catalogRootNode.getChildren();
        if(CollectionUtils.isNotEmpty(children)) {
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode value = entry.getValue();
                Object data = value.getData();
                // Catalog nodes built in buildTemplateNodes carry a data map and template nodes do
                // not, so the first node without data is usually the first template node.
                if(data == null) {
                    treeView.focusNode(value);
                    treeView.expand(value.getId());
                    break;
                } else {
                    treeView.expand(value.getId());
                }

            }
        } else {
            treeView.focusNode(catalogRootNode);
            treeView.expand(catalogRootNode.getId());
        }
        //如果是模板tab页，则禁用并隐藏导出数据和导入数据按钮
        if(this.getCurrentTab().equals("templatetab")){
            this.getView().setEnable(false,"btn_export_data","btn_batch_import_data");
            this.getView().setVisible(false,"btn_export_data","btn_batch_import_data");
        }
    }

    private void rebuildTemplateTreeNodeCache() {
        String templateRootNodeStr = getPageCache().get("templatetree");
        if(StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    private void rebuildTemplateCataLogTreeNodeCache() {
        String templateRootNodeStr = getPageCache().get("templatecatalogtree");
        if(StringUtils.isEmpty(templateRootNodeStr)) {
            return;
        }
        TreeNode catalogRootNode = SerializationUtils.fromJsonString(templateRootNodeStr, TreeNode.class);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    /**
    * description：构建模板树
    */
    private TreeNode buildTemplateNodes() {
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = getModelId();
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);
        // With no templates, the root is returned without catalog children.
        if(templateIdSet.size() == 0){
            return catalogRootNode;
        }
        //构造模板分类节点
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObject[] templateCatalog = BusinessDataServiceHelper.load("eb_templatecatalog",
                "id,name,number,parent", filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            //以下是模板父节点
            String parentId = catalogObjValue.getString("parent_id");
            String name = catalogObjValue.getString("name");
            TreeNode node = new TreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);
            catalogMap.put(catalogId.toString(), node);
        }
        // 构建目录父子关系
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent_id");
            String number = catalogObjValue.getString("number");

            TreeNode node = catalogMap.get(catalogId.toString());
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            TreeNode parentNode = catalogMap.get(parentId);
            // Only the first catalog with number "root" and parent "0" replaces the root node, and
            // only while catalogRootNode has no id.
            if (StringUtils.equals("root", number) && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {
                catalogRootNode = node;
                catalogRootNode.setParentid("");
            } else {
                // A catalog whose parent was not loaded is left out of the tree.
                if (parentNode != null) {
                    parentNode.addChild(node);
                }
            }
        }
        //加载模板节点
        QFilter filter1 = new QFilter("id", "in", templateIdSet);
        DynamicObject[] templateEntity = BusinessDataServiceHelper.load("eb_templateentity",
                "id,name,number,templatecatalog", filter1.toArray(), "number");

        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            String templatecatalog = templateObj.getDynamicObject("templatecatalog").getString("id");
            TreeNode node = new TreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            // A template whose catalog was not loaded hangs directly under the root.
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>)catalogNode.getData();
                // Only the direct catalog is marked; its ancestors keep "0".
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }

        //删除所有类只有文件夹没有模板的数据
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if(value.getData() == null) {
                continue;
            }
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }

        // Nodes are deleted only after all catalogs have been checked, so the tree does not change
        // during the check.
        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            catalogRootNode.deleteChildNode(id);

        }
        return catalogRootNode;
    }

}
