package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener, HyperLinkClickListener, EbMembPerm,
        SetFilterListener, DynamicPage, MainPage, ReportQueryDesignerConstant{

	private static final Log log = LogFactory.getLog(ReportQueryProcess.class);

	private DynamicReportProcess dynamicReportProcess = null;
	
	private FixReportProcess fixReportProcess = null;

	private SpreadContainer spreadInvoker;

	
    private BgTemplate getBaseInfoByTemplate(DynamicObject dy){
        BgTemplate templateBaseInfo = new BgTemplate();
        String formId = dy.getDynamicObjectType().getName();
        // The catalog stays 0 for any form other than the three below, and so does the dataset id.
        Long catalog = 0L;
        long dataSet = 0l ;
        if(formId.equalsIgnoreCase("eb_reportquery")){
            catalog= dy.getDynamicObject("reportcatalog").getLong("id");
            dataSet = dy.getLong("dataset_id");
        }else if(formId.equalsIgnoreCase("eb_reportshare")){
            // Share records hold the catalog as a plain id, while the other two forms hold a
            // referenced object.
            catalog= dy.getLong("reportcatalog");
            dataSet = dy.getLong("dataset_id");
        }else if(formId.equalsIgnoreCase("eb_templateentity")){
            catalog= dy.getDynamicObject("templateCatalog").getLong("id");
            dataSet = dy.getLong("dataset_id");
        }
        templateBaseInfo.setId(dy.getLong("id"));
        templateBaseInfo.setName(dy.getString("name"));
        templateBaseInfo.setNumber(dy.getString("number"));
        templateBaseInfo.setDatasetID(dataSet);

        if (dy.getDynamicObjectType().getProperties().containsKey("dataunit")) {
            templateBaseInfo.setDataunit(dy.getString("dataunit")); // 数据单位
        } else {
            // A form without a dataunit property gets "0".
            templateBaseInfo.setDataunit("0");
        }

        if (dy.getDynamicObjectType().getProperties().containsKey("varbaseforeb")) {
            templateBaseInfo.setVarBase((String) dy.get("varbaseforeb"));
            getPageCache().put("varbaseforeb", (String) dy.get("varbaseforeb"));
        }

        // This throws when KEY_MODEL_ID is not cached or is not numeric.
        templateBaseInfo.setModelID(Long.parseLong(this.getCache("KEY_MODEL_ID")));
        //设置预算模型id到模板上
        templateBaseInfo.setCatalog(catalog);
        return templateBaseInfo;
    }
 	
	private void getMemberIdByNum(IPageDimensionEntry pageDimEntry, Long modelId,Map<String,Long> defaultDimMember) {
		String dimNum = pageDimEntry.getDimension().getNumber();
    	Member member = this.getModelCacheHelper().getMember(dimNum
	    		, pageDimEntry.getMembers().get(0).getNumber());
    	defaultDimMember.put(dimNum, member.getId());
	}
    
    /**
     * 加载固定报表
     * @param tempId
     */
    private void loadFixReportById(Object tempId){

        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(tempId, "eb_templateentity");
        String templateType =  dyna.getString("templatetype");
        // "0" marks a fixed report. loadReportById uses "1".
        String isReport = "0";
        BgTemplate templateBaseInfo = this.getBaseInfoByTemplate(dyna);
        this.handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data = (String) dyna.get("data");
        if (!StringUtils.isEmpty(data)){
            // The raw JSON is put into the page cache only when it is non-empty. setReportCache
            // stores it again, possibly empty.
            this.getPageCache().put("TemplateModel", data);
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel = TemplateFactory.buildTemplateModel();
        }
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        setReportCache(templateType, isReport, templateModel,data, templateBaseInfo);
        this.setCustomDimFilterCache(templateModel);
        //显示报表
        this.showInContainerDesigner(templateModel, this.isShareNode());
    }

    /**
     * 设置固定报表
     * @param templateModel
     */
    @SuppressWarnings("deprecation")
	private void loadFixReportByTemplateModel(ITemplateModel templateModel){

        //加载报表数据给前台
        //默认过滤器切换为模版的默认过滤器配置
        Map<String, Long> customDimMember = this.getCustomDimMember();
        Map<String, Long> defaultDimMember = new HashMap<>(16);
        String defDimMemberStr=(String) this.getView().getFormShowParameter().getCustomParam("defalutValue");
        if (defDimMemberStr!= null && !StringUtils.isEmpty(defDimMemberStr)){
            // Default members come from the first source that has any: the "defalutValue" show
            // parameter, then the custom dimension members, then the first member of each page
            // dimension.
            Map<String, Long> defvalueMap = (Map<String, Long>) SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
            defaultDimMember=defvalueMap;
        }else if(customDimMember != null && customDimMember.size() > 0){
            defaultDimMember = customDimMember;
        }else{
            for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
                getMemberIdByNum(p, getModelId(), defaultDimMember);
            }
        }
        String templateType =  getCache("templatetype");
        String isReport = getCache("isreport");
        if (fixReportProcess == null) {
        	// The processor is created lazily from the cached "templatetype" and "isreport", so
        	// setReportCache must have run before this method.
        	initReportPlugin(templateType, isReport);
		}
        //设置加载工具
        fixReportProcess.setTemplateModel(templateModel);
        fixReportProcess.setDefaultDimMember(defaultDimMember);
        //加载报表
        fixReportProcess.afterCreateNewData(null);
		SpreadContainer spContainer = new SpreadContainer(this.getView(),"report");
		spContainer.setVirtualMode("virtualModelCallBack", true);//使用虚拟模式加载
		// The flag tells later requests that the sheet was loaded in virtual mode.
		this.getPageCache().put("isVirtualMode", "1");

    }
        
    private void loadReportById(Object reportQueryId,String baseFormId){
        DynamicObject rptQueryDy = BusinessDataServiceHelper.loadSingle(reportQueryId, baseFormId);
        String templateType =  rptQueryDy.getString("templatetype");
        // "1" marks a dynamic report, read back through the "isreport" cache.
        String isReport = "1";
        BgTemplate templateBaseInfo = this.getBaseInfoByTemplate(rptQueryDy);
        this.handleTab2DyReport(templateBaseInfo);
        ITemplateModel templateModel=null;
        String data = (String) rptQueryDy.get("data");
        if (!StringUtils.isEmpty(data)){
            templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
        }else{
            templateModel = TemplateFactory.buildTemplateModel();
        }
        // Custom dimension filters are cached only for template entities, not for query or share
        // records.
        if(baseFormId.equalsIgnoreCase("eb_templateentity")){
            this.setCustomDimFilterCache(templateModel);
        }
        setReportCache(templateType, isReport, templateModel,data,templateBaseInfo);
        this.cacheDimViews(templateModel);
        // This check is case-sensitive, while getBaseInfoByTemplate compares form ids ignoring
        // case.
        boolean isShareNode = baseFormId.equals("eb_reportshare");
        if(rptQueryDy.containsProperty("querysetting") && StringUtils.isNotEmpty(rptQueryDy.getString("querysetting"))){
            this.setCache("querysetting"+reportQueryId, rptQueryDy.getString("querysetting"));
            log.info("querySetting isNotEmpty.");
        }else{
            // An empty ShareSettingDto is cached when the record has no setting, so "querysetting"
            // plus the report id always has a value after loading.
            setCache("querysetting"+reportQueryId, SerializationUtils.toJsonString(new ShareSettingDto()));
            log.info("querySetting isEmpty.");
        }
        this.showInContainerDesigner(templateModel, isShareNode);
    }
    
	/**
	 * @Description:通过模型和分析视图，加载报表给前台
	 * @param templateModel
	 */
	@SuppressWarnings("deprecation")
	private void loadReportByTemplateModel(ITemplateModel templateModel){
		Map<String,Long> defaultDimMember = new HashMap<>(16);
		templateModel.getPagemembentry().forEach(p -> {
			// Only the first member of each page dimension becomes its default, and an entry with
			// no members throws.
			defaultDimMember.put(p.getDimension().getNumber(), p.getMembers().get(0).getId());
		});

		String templateType =  getCache("templatetype");
		String isReport = getCache("isreport");
		if (dynamicReportProcess == null) {
			// The processor is created lazily from the cached "templatetype" and "isreport", so
			// setReportCache must have run before this method.
			initReportPlugin(templateType, isReport);
		}
		dynamicReportProcess.setTemplateModel(templateModel);
		dynamicReportProcess.setDefaultDimMember(defaultDimMember);
		dynamicReportProcess.afterCreateNewData(null);


		//根据收缩标记展开或收缩行列分组
		String isShrink = getPageCache().get("isShrink");
		// Any non-empty shrink flag collapses the row and column groups, and an absent or empty
		// flag expands them.
		if(StringUtils.isNotEmpty(isShrink)){
			spreadInvoker.expandRowOrColOutlines(10, false, 0, true);

		}else{
			spreadInvoker.expandRowOrColOutlines(10, true, 0, true);
		}
		
		SpreadContainer spContainer = new SpreadContainer(this.getView(),"report");
		spContainer.closeToolbar();
		spContainer.setDisplayContent("","","");
		spContainer.setVirtualMode("virtualModelCallBack", true);//使用虚拟模式加载
		this.getPageCache().put("isVirtualMode", "1");

		//自动拉升
		dynamicReportProcess.autoFitCols(true);
	}
	
    /**
     *@Description:清除并重新缓存各维度的视图ID
     * @param templateModel
     */
    private void cacheDimViews(ITemplateModel templateModel){
        // All cached view ids are cleared first, so a dimension missing from the new model keeps
        // no view from the previously loaded report.
        this.clearCache(null,"viewId");
        Map<String ,Long> dimViews = null;
        if (templateModel != null && templateModel.getDimemsionViews() !=null && templateModel.getDimemsionViews().size()>0){
            //key为维度编码(页面维度)或维度编码_行/列标识..., value为视图ID
            for(Map.Entry<String,Long> entry : templateModel.getDimemsionViews().entrySet()){
                // Keys are split on "_": "Entity" has one part and goes to the page control,
                // "Account_c1" goes to the column control and "Account_r0" to the row control. A
                // second part starting with neither "c" nor "r" is ignored.
                String[] keySplit = entry.getKey().split("_");
                String dimNumber = keySplit[0];
                String viewId = entry.getValue() == null ? null : String.valueOf(entry.getValue());
                if(keySplit.length == 1){//页面维度
                    this.setCache(this.getControlKeyByDimNum(dimNumber, "page") + "viewId",viewId);
                }else if(keySplit.length > 1){
                    if(keySplit[1]!= null &&  keySplit[1].startsWith("c")){//对应列中的维度
                        this.setCache(this.getControlKeyByDimNum(dimNumber, "col") + "viewId",viewId);
                    }else if(keySplit[1]!=null && keySplit[1].startsWith("r")){
                        this.setCache(this.getControlKeyByDimNum(dimNumber, "row") + "viewId",viewId);
                    }
                }
            }
        }
    }

    /**
     * @Description:关键缓存数据到缓存中
     * @param templateType
     * @param isReport
     * @param templateModel
     * @param data
     * @param templateBaseInfo
     */
    private void setReportCache(String templateType, String isReport, ITemplateModel templateModel,String data,BgTemplate templateBaseInfo){		
		Object o = templateBaseInfo;
        //template type
        this.setCache("templatetype", templateType);
        //是否是动态报表
        this.setCache("isreport", isReport);
        //设置模板到缓存里
		this.setCache("bgtemplate_info", ObjectSerialUtil.toByteSerialized(o));
        //缓存模型，提供页面使用
        this.setCache("TemplateModel", data);
	}

    /**
     * @Description:为报表虚拟一个页签
     * @param templateBaseInfo
     */
    private void handleTab2DyReport(BgTemplate templateBaseInfo) {
        //页签缓存
        String tabKey = getCache("cache_tab");
        TabManager tabManager = this.getTabManager(tabKey);
        // The report id is the tab key, so opening the same report again reselects its existing
        // tab instead of adding a second one.
        String reportTabKey = templateBaseInfo.getId().toString();//以报表查询id作页签id
        TabInfo tabInfo = tabManager.searchTab(reportTabKey);
        if (tabInfo == null) {
            tabInfo = new TabInfo(reportTabKey, templateBaseInfo.getName());
            tabManager.addTabInfo(tabInfo);
        }
        tabManager.setSelectTabInfo(reportTabKey);
        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(reportTabKey);
        this.refreReportTab(tabManager);
        // The tab manager is written back to the cache after every change, or the added or
        // selected tab would be lost on the next request.
        this.cacheTabManager(tabKey);
    }

    private String getTreeNodeCacheName(String tabKey) {
        String result = "";
        if (StringUtils.isEmpty(tabKey)) {
            // An empty tab key is rejected, since it would give a cache name shared by every tab.
            throw new KDBizException(ResManager.loadKDString("查看项为空",
                    "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
        }

        // For example, tab key "tab_dimset" gives "tab_dimset_tree".
        result = tabKey + "_tree";

        return result;
    }

    private String getCurNodeCacheName() {
        String tabKey = (String) this.getCache("cache_tab");
        String result = getCurNodeCacheName(tabKey);
        return result;
    }

    private String getCurNodeCacheName(String tabKey) {
        // An empty tab key is rejected, since it would give a cache name shared by every tab.
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空",
                    "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
        }
        String result = "";
        // For example, tab key "tab_myinterest" gives "tab_myinterest_nodeid".
        result = tabKey + "_nodeid";
        return result;
    }
    
    private String getCurTabManagerCacheName(String tabKey) {
        if (StringUtils.isEmpty(tabKey)) {
            throw new KDBizException(ResManager.loadKDString("查看项为空",
                    "ReportQueryProcess_6", "epm-eb-formplugin", new Object[0]));
        }
        
        String result = "";
        // For example, tab key "tab_dimset" gives "tab_dimset_tabManager".
        result = tabKey + "_tabManager";
        return result;
    }
    
    private TreeModel refreshTree(TreeNode selecttreeNode) {
        TreeView treeview = this.getControl("treeviewap");
        // All nodes are removed first so that a rebuild does not add the tree a second time.
        treeview.deleteAllNodes();
    	
        TemplateCataLogTree root = null;
        Long modelId = getModelId();
        String activeTab = this.getCache("cache_tab");
        if (activeTab.equalsIgnoreCase("tab_dimset")) {
            root = TemplateCataLogTreeBuilder.getDimSetCataTree(modelId,this.getClass().getName());
			// With target data present, only the datasets linked to the target are added.
			// Otherwise all datasets are added.
			if (StringUtils.isNotEmpty(getPkIdFromTargetData())){
				//追加目标导航中字典关联的数据集
				List<Long> dataSetIds = getDataSetIdsByTarget();
				TemplateCataLogTreeBuilder.addExistDimSetNodes(root,dataSetIds);
			}else{
				//追加数据集
				TemplateCataLogTreeBuilder.addDimSetNodes(root);
			}
            
        } else if (activeTab.equalsIgnoreCase("tab_myinterest")) {
            Long userid = getUserId();
            //树
            root = TemplateCataLogTreeBuilder.getReportCataTree(modelId, userid,this.getClass().getName());
            //追加报表
            TemplateCataLogTreeBuilder.addRptNodes(root, userid, modelId);
        }else {
            // Any tab other than the two known ones leaves the tree empty and returns null.
            return null;
        }
        if (root == null) {
            return null ;
        }
        TreeModel treeModel = new TreeModel((ITreeNode) root);
        TreeNode treeNode = treeModel.buildEntryTree(treeview);
        if (activeTab.equalsIgnoreCase("tab_myinterest")) {
            List<TreeNode> children = treeNode.getChildren();
            for(TreeNode childNode : children) {
                if (childNode.getData() != null) {
                }
            }
        }   

        //------- 点击的树节点和展开节点 -----------
        //当前tab
        String tabKey = this.getCache("cache_tab");
        //缓存该节点
        String treeNodeName = this.getTreeNodeCacheName(tabKey);
        String treeNodeStr = SerializationUtils.toJsonString(treeNode);
        // The serialized tree is cached per tab, so node clicks can be resolved without rebuilding
        // it.
        this.setCache(treeNodeName,treeNodeStr);
        //缓存展开节点
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam());
        treeModel.cache2page(this.getPageCache());
        //选中节点
        if(selecttreeNode == null) {
            // With no selection, focus goes to the root catalog.
            treeview.focusNode(new TreeNode(null, String.valueOf(root.getId()), null));//默认聚焦到根目录
        }
        else {
            treeview.focusNode(selecttreeNode);
        }
        return treeModel;
    }
	
	
	private List<Long> getDataSetIdsByTarget(){
		List<Long> dataSetIds = new ArrayList<>(16);
		// A scheme target yields the single business model of that scheme. A record target yields
		// the list passed as "tarDataSets". Any other flag yields an empty list.
		if("scheme".equalsIgnoreCase(getTargetFlag())){
			Long id= Long.valueOf(getPkIdFromTargetData());
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgm_targetscheme", "id,number,name,bizmodel", new QFilter[] { new QFilter("id", "=", id) });
			Long bizModel = dynamicObject.getLong("bizmodel");
			dataSetIds.add(bizModel);
		}else if("record".equalsIgnoreCase(getTargetFlag())){
			String dataSetStr=(String)this.getView().getFormShowParameter().getCustomParam("tarDataSets");
			dataSetIds=(List<Long>) SerializationUtils.fromJsonString(dataSetStr,List.class);
		}
		return dataSetIds;
	}
    
    @SuppressWarnings("deprecation")
    public void clickTreeNode(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        //当前获得节点
        String curNodeCacheName = this.getCurNodeCacheName();
        this.setCache(curNodeCacheName,nodeId);

        TreeNode root = getCacheTreeNode();
        // The clicked node id is already cached at this point even when no tree is cached.
        if(root == null) return;
        TreeNode curNode = root.getTreeNode(nodeId,10);

        // Report-related caches are cleared before the node is resolved, so no template from the
        // previously clicked node survives. When the node is not found, the caches stay cleared.
        clearCache("templatetype");
        clearCache("TemplateModel");
        clearCache("dataset");
        clearCache("cache_f7key_dim_map");
        clearCache("cache_BizModel_dims");
        clearCache("cache_bizRule_query");
        clearCache("reportqueryid");

        String curTab = (String) this.getCache("cache_tab");
        if(curNode == null) return;
        // Catalog nodes show the buttons and the bill list. Report nodes hide them.
        if(this.isCatalog(curNode))
        {
            setBtnVisiable(curTab, true);
            isShowBillList(true);
        }
        else {
            setBtnVisiable(curTab, false);
            isShowBillList(false);
        }

        TreeView treeview = this.getControl("treeviewap");
        treeview.focusNode(curNode);

        //----------------------- 分支功能 ----------------------
        if ("tab_dimset".equals(curTab))
        {
            this.dataSetNodeClick(evt, root);
        }
        else if("tab_myinterest".equals(curTab))
        {
            this.myInterestNodeClick(evt,root);
            //如果是目标消息触发的点击事件，隐藏目录面板
			if(StringUtils.isNotEmpty(getPkIdFromMessCenter())){
				this.getView().setVisible(false,"flexpanelap_catalog");
			}
        }

		boolean tarSchemeFirstFlag=StringUtils.isNotEmpty(this.getCache("cache_tar_scheme_first"));
        // The left panel is collapsed only for report nodes, and only when the event has a
        // non-empty source or the first-scheme flag is set.
        if(!isCatalog(curNode) && (!StringUtils.isEmpty(evt.getSource().toString()) || tarSchemeFirstFlag)){
			if(!this.isLeftTreeLocked()){//没有锁定的情况下，才收起左侧
				this.switchShowLeftPanel(false);
			}
			if(tarSchemeFirstFlag){
				// The first-scheme flag works once: it is cleared after it has been used to
				// collapse the panel.
				this.clearCache("cache_tar_scheme_first");
			}

		}

		//目标导航、目标记录、重新选择方案，保存一份默认方案
		if(StringUtils.isNotEmpty(this.getPkIdFromTargetData())){
			// A scheme target saves the default scheme on any node click, and a record target
			// saves it only on report nodes.
			boolean tarRecordClickFlag="record".equals(this.getTargetFlag()) && !isCatalog(curNode);
			if ("scheme".equals(this.getTargetFlag()) || tarRecordClickFlag){
				//查询该模板的默认方案
				DynamicObject defaultScheme = queryOneTarRptScheme("default");
				//保存默认方案
				if(defaultScheme==null){
					saveDefaultRptTarScheme();
				}else{
					// An existing default scheme is overwritten with the current TemplateModel
					// cache, read after the branch handlers above.
					defaultScheme.set("data",this.getCache("TemplateModel"));
					defaultScheme.set("name", ResManager.loadKDString("默认方案",
							"ReportQueryProcess_64", "epm-eb-formplugin", new Object[0]));
					defaultScheme.set("modifier",UserUtils.getUserId());
					defaultScheme.set("modifytime",TimeServiceHelper.now());

					SaveServiceHelper.update(defaultScheme);
				}
				this.setSelectSchemeCombo("default");
			}
		}
    }

    /**
     * 获取当前节点，第一个报表
     * @param root
     * @return
     */
    private TreeNode getFirstRptNode(TreeNode root){
        TreeNode result = null;
        if(root !=null && root.getChildren() != null && root.getChildren().size() != 0){
            for(int i=0;i< root.getChildren().size();i++){
                TreeNode childNode =root.getChildren().get(i);
                if(!isCatalog(childNode)){
                    result =childNode;
                }else{
                    cycFirstRptNode(childNode, result);
                }
                if(result!=null){
                    return result;
                }
            }
            if(result==null){
                // When no report node is picked, the root itself is returned.
                result=root;
            }
            return result;
        }
        // A null root, or a root with no children, is returned as it is.
        return root;
    }
    
    /**
     * 递归找第一个报表
     * @param treeNode
     * @param rptNode
     */
    private void cycFirstRptNode(TreeNode treeNode,TreeNode rptNode){
        if(rptNode!=null){
            return;
        }
        if(treeNode==null  || treeNode.getChildren() == null || treeNode.getChildren().size() == 0){
            return;
        }

        for(int i=0;i< treeNode.getChildren().size();i++){
            TreeNode childNode =treeNode.getChildren().get(i);
            if(!isCatalog(childNode)){
                rptNode =childNode;
                return;
            }
            cycFirstRptNode(childNode,rptNode);
        }
        return;
    }

	/**
	 * 判断是否是第一次加载我的报表
	 * @return
	 */
	private Boolean isFirstLoadMyReport(){
		String flag=this.getCache("myReportFirstLoad");
		// Only the exact value "0" counts as already loaded. A missing value or any other value
		// means a first load.
		if(!StringUtils.isEmpty(flag) && "0".equals(flag)){//值为0时表示已加载过
			return false;
		}
		return true;
	}
}
