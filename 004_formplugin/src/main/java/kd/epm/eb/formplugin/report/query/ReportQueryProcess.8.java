package kd.epm.eb.formplugin.report.query;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryProcess extends AbstractFormPlugin implements EBPermission, TreeNodeClickListener, HyperLinkClickListener , EbMembPerm, SetFilterListener, DynamicPage, MainPage , ReportQueryDesignerConstant {

	private DynamicReportProcess dynamicReportProcess =null;
	private IModelCacheHelper modelCacheHelper;


	/**
	 * Rules are bound only on the tab_dimset tab. Any other tab leaves the current rules and the
	 * cache_bizRule_query entry as they were.
	 */
	private void setDataSetBizRuid(ITemplateModel templateModel) {
		String curTab = getCache("cache_tab");

		//只在tab_dimset页签下绑定业务规则
		if("tab_dimset".equals(curTab)){
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			Map<String, Set<String>> bizRuleDimMember = getPageDimMemberByTemplate(templateModel);

			TemplateTaskDto templateTaskDto = new TemplateTaskDto(0L, null, bizRuleDimMember);
			// A matching rule set puts the ids in cache_bizRule_query. None clears both the
			// report's rules and that cache entry, so a stale list is never left.
			RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
			if(CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())){
				setReportBizRules(dynamicReportProcess);
				setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
			}else{
				dynamicReportProcess.setBizRules(null);
				clearCache("cache_bizRule_query");
			}
		}
	}

	/**
	 * Each page dimension gets only its first member, keyed by dimension number. Entries without a
	 * dimension or members are skipped, and a null model or null page list gives an empty map.
	 */
	private Map<String, Set<String>> getPageDimMemberByTemplate(ITemplateModel templateModel) {
		Map<String, Set<String>> bizRuleDimMember = new HashMap<>(16);
		if(templateModel == null || templateModel.getPagemembentry() == null){
			return bizRuleDimMember;
		}

		for(IPageDimensionEntry p : templateModel.getPagemembentry()){
			if(p.getDimension() == null || p.getMembers() == null || p.getMembers().isEmpty()){
				continue;
			}

			Set<String> memNums = new HashSet<>(16);
			memNums.add(p.getMembers().get(0).getNumber());
			bizRuleDimMember.put(p.getDimension().getNumber(), memNums);
		}

		return bizRuleDimMember;
	}

	/**
	 * Null unless the control suffix is row, col or page, the key is in allPoint, a non-EBFIX
	 * template is cached and the new value is set. Otherwise the cached template is updated and
	 * returned.
	 */
	private ITemplateModel changeTemplateModeDimValue(PropertyChangedArgs e)
	{
		String ctrlKey = e.getProperty().getName();
		ITemplateModel templateModel =null;
		String suffix = ReportQueryHelper.getCtrlKeySuffix(ctrlKey);
		if(suffix.equals("row")||suffix.equals("col")||suffix.equals("page"))
		{
			// The allPoint cache maps each control key to a map whose "number" entry is the
			// dimension number.
			Map<String,Map<String,String>> allMap =(Map<String,Map<String,String>>)(SerializationUtils.fromJsonString((String) getCache("allPoint"), Map.class));
			if(!allMap.containsKey(ctrlKey))
				return templateModel;
			String dimNum = allMap.get(ctrlKey).get("number");
			String templatemodleCache =getCache("TemplateModel");
			String templateType = getCache("templatetype");
			if(BgTemplateTypeEnum.EBFIX.getNumber().equalsIgnoreCase(templateType)||StringUtils.isEmpty(templatemodleCache)){
				return templateModel;
			}
			if(e.getChangeSet()[0].getNewValue()==null || e.getChangeSet()[0].getNewValue()==""){return templateModel;}
			DynamicObject newDy  = (DynamicObject)e.getChangeSet()[0].getNewValue();
			DynamicObject oldDy = (DynamicObject)e.getChangeSet()[0].getOldValue();
			templateModel  = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
			setTemplateModeMumberValue(templateModel,dimNum,newDy,oldDy,suffix);
			// The edited model is written back so later reads of TemplateModel see the new member.
			setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		}
		return templateModel;
	}

	/**
	 * Row and col update the matching dimension in every partition. Page updates only the first
	 * matching page dimension and also records its view id when one is cached.
	 */
	private void setTemplateModeMumberValue(ITemplateModel templateModel, String dimNum, DynamicObject newDy, DynamicObject oldDy, String suffix)
	{
		if(templateModel==null)
			return;
		if("row".equalsIgnoreCase(suffix))
		{
			for(int index=0;index<templateModel.getPartitionSetting().getRowPartition().size();index++)
			{
				RowColPartition rowPart = (RowColPartition)(templateModel.getPartitionSetting().getRowPartition().get(index));
				setRowColMember(rowPart,dimNum,newDy,oldDy);
			}
		}
		else  if("col".equalsIgnoreCase(suffix))
		{
			for(int index=0;index<templateModel.getPartitionSetting().getColPartition().size();index++)
			{
				RowColPartition colPart = (RowColPartition)(templateModel.getPartitionSetting().getColPartition().get(index));
				setRowColMember(colPart,dimNum,newDy,oldDy);
			}
		}	else  if("page".equalsIgnoreCase(suffix))
		{
			for(int index=0;index<templateModel.getPagemembentry().size();index++)
			{
				IPageDimensionEntry pageDim = templateModel.getPagemembentry().get(index);
				if(pageDim.getDimension().getNumber().equalsIgnoreCase(dimNum))
				{
					String viewId = null;
					if((viewId =getViewId(dimNum,suffix))!=null)
						templateModel.getDimemsionViews().put(dimNum, Long.valueOf(viewId));
					setMemberValue(dimNum,pageDim.getMembers(),newDy,oldDy);
					break;
				}
			}
		}
	}

	/**
	 * The control-specific key wins. The dimension-level key is a fallback, and null means neither
	 * is cached.
	 */
	private String getViewId(String dimNum, String suffix)
	{
		String viewId = this.getPageCache().get(getControlKeyByDimNum(dimNum,suffix)+"viewId");
		if (viewId == null) {
			viewId = this.getPageCache().get(dimNum+"viewId");
		}
		return viewId;
	}

	/**
	 * Dimension numbers compare case-insensitively. Only the first matching entry in a partition
	 * is changed.
	 */
	private void setRowColMember(RowColPartition rowcolPart,String dimNum,DynamicObject newDy,DynamicObject oldDy)
	{
		for(int row=0;row<rowcolPart.getRowColDimensionEntries().size();row++)
		{
			if(rowcolPart.getRowColDimensionEntries().get(row).getDimension().getNumber().equalsIgnoreCase(dimNum))
			{
				IRowColDimensionEntry rowDim =rowcolPart.getRowColDimensionEntries().get(row);
				setMemberValue(dimNum,rowDim.getMembers(),newDy,oldDy);
				break;
			}
		}
	}

	/**
	 * The member list is changed in place, so the owning template entry now holds exactly one
	 * member, the new value, with ONLY scope.
	 */
	private void setMemberValue(String dimNum, List<IDimensionMember> members,DynamicObject newDy,DynamicObject oldDy)
	{
		int scrop = RangeEnum.ONLY.getIndex();
		members.clear();
		members.add(new DefaultDimMember(newDy.getLong("id"),newDy.getString("name"),newDy.getString("number"),scrop));
	}

	/**
	 * Only the root's direct children go into the id filter. Deeper catalog nodes are not
	 * included.
	 */
	public QFilter myReportFilter() {
		TreeModel treemodel = TreeModel.toTreeModel(getPageCache());
		Set<TemplateCataLogTree> cataLogTrees =treemodel.getRoot().getChildren();
		List<String> allNodeList = new ArrayList<>(cataLogTrees.size());
		for(TemplateCataLogTree cataLogTree : cataLogTrees)
		{
			String id = cataLogTree.getId().toString();
			allNodeList.add(id);
		}

		QFilter filter = new QFilter("id", "in", ReportQueryHelper.getLongList(allNodeList));
		return filter;
	}

	/**
	 * Each page member is expanded by its scope into member numbers, in the order getMemberSort
	 * returns. The result replaces customdimfielter.
	 */
	public void setCustomDimFilterCache(ITemplateModel templateModel)
	{
		Map<String,Set<String>> templateMembers = new HashMap<>(16);
		getModelId();
		Map<String, Long> dimensionViews = ReportQueryHelper.getDimensionViews(getDataSetId());


		for(IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry())
		{
            String dimnumber = pageDimensionEntry.getDimension().getNumber();
			Set<String> membersets = templateMembers.get(dimnumber);
			if(membersets==null)
			{
				membersets = new LinkedHashSet<>();
			}
			List<IDimensionMember> dimensionMembers = pageDimensionEntry.getMembers();
			for(IDimensionMember dimensionMember : dimensionMembers)
			{
				List<Member> members = getModelCacheHelper().getMemberSort(dimnumber,dimensionViews.get(dimnumber),dimensionMember.getNumber(),dimensionMember.getScope());
				if(members!=null&&members.size()>0)
				{
					for(Member member: members)
					{
						membersets.add(member.getNumber());
					}
				}

			}

			templateMembers.put(dimnumber,membersets);
		}

		// A dimension already in the cache is narrowed to the intersection. A dimension absent
		// from it keeps its full expanded set. For example, {A,B,C} with cached [B,D] becomes {B}.
		if(!StringUtils.isEmpty(getCache("customdimfielter"))){
		 	Map<String,List<String>> customMap = (Map<String,List<String>>)(SerializationUtils.fromJsonString((String) getCache("customdimfielter"), Map.class));
			for(Map.Entry<String,Set<String>> dimMap : templateMembers.entrySet()){
				String key =dimMap.getKey();
				if(customMap!=null&&customMap.containsKey(key))
					dimMap.getValue().retainAll(customMap.get(key));
			}
		}
		setCache("customdimfielter",SerializationUtils.toJsonString(templateMembers));
	}

	private void setModelLabel(String modeldname) {
		((Label)this.getControl("modellabel")).setText(modeldname);
		((Label)this.getControl("modellabelrpt")).setText(modeldname);
	}

	/**
	 * Each of the three panels shows only on its own tab, so tab_myreport hides all three.
	 */
	private void isShowPanel(String currTab) {
		isShowBillList(true);
		getView().setVisible(currTab.equals("tab_rptquery"), "templatelistpanelap");
		getView().setVisible(currTab.equals("tab_dimset"), "accountpanel");
		getView().setVisible(currTab.equals("tab_myinterest"), "myinterestpanel");
	}

	/**
	 * Returns an empty map when no tree is cached. On tab_myinterest, the shared node uses
	 * billlistap2 and every other node uses billlistap1.
	 */
	private Map getTabValue() {
		Map<String,String> tabMap= new HashMap<>(16);
		String curTreeNodId = getCurrentNodeId();
		TreeNode root = getCacheTreeNode();
		if(root==null) {
			return tabMap;
		}
		TreeNode curNode =root.getTreeNode(curTreeNodId,10);
		Boolean isShare = checkShareNode(curNode.getId());
		tabMap.put("tab_rptquery", "billlistap");
		tabMap.put("tab_dimset", "billlistap4");
		tabMap.put("tab_myinterest", isShare?"billlistap2":"billlistap1");
		tabMap.put("tab_myreport", "myreportbilllist");
		return tabMap;
	}

	/**
	 * The node id must be numeric or parsing throws. The "share" number matches
	 * case-insensitively, and an unknown node gives false.
	 */
	private Boolean checkShareNode(String nodeId) {
		Boolean isShare = false;
		TreeModel<?> treemodel = TreeModel.toTreeModel(getPageCache());
		long curNodeId =Long.parseLong(nodeId);
		TemplateCataLogTree curReportCataLogTree=(TemplateCataLogTree)treemodel.searchByNodeId(curNodeId);
		if(curReportCataLogTree!=null&&curReportCataLogTree.getNumber().equalsIgnoreCase("share"))
		{
			isShare =true;
		}
		return isShare;
	}

	private void tabVisible(String currParams) {
		this.getView().setVisible(false, "modelswitch","btn_schemesaveas","selectscheme");
		// The model id is the text before the first '/', so "123/456" gives "123".
		String[] pkId= currParams.split("/");
		String modelId = pkId[0];
		setCache("KEY_MODEL_ID",modelId);
	}

	/**
	 * An empty cache yields 0 rather than an exception.
	 */
	private Long getDataSetId() {
		String dataset = getCache("dataset");
		if(StringUtils.isEmpty(dataset))
		{
			return 0l;
		}
		return Long.parseLong(dataset);
	}

	private String getPkIdFromMessCenter() {
		return (String)getView().getFormShowParameter().getCustomParam("pkId");

	}
	private String getPkIdFromTargetData() {
		return (String)getView().getFormShowParameter().getCustomParam("targetPkId");
	}

	private String getFromPageModelId() {
		return (String)getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
	}

	private String getTargetFlag() {
		return (String)getView().getFormShowParameter().getCustomParam("targetFlag");
	}


	/**
	 * Each model filter is widened with "or id = current model", so the current model still passes
	 * whatever the other filters exclude.
	 */
	private void setModelFilter() {
		QFilter filter1 =new QFilter("id", "=",getModelId());
		BasedataEdit basedataEdit = (BasedataEdit)getView().getControl("model");
		getView().getFormShowParameter().setAppId("bgm");
		List<QFilter> modelFilters = ModelUtil.getModelFilter(getView());
		List<QFilter> filters = new ArrayList<>(modelFilters.size());
		for (QFilter filter: modelFilters
		) {
			filter.or(filter1);
			filters.add(filter);
		}
		basedataEdit.setQFilters(filters);
	}

	/**
	 * All five lists share this handler, so the tab and list key together choose the filter.
	 * Combinations not listed add nothing.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		if (e.getSource() instanceof BillList) {
			BillList billList=(BillList) e.getSource();
			String currTab = getCache("cache_tab");
			String currNodeId = getCurrentNodeId();
			if("tab_rptquery".equals(currTab)&&"billlistap".equals(billList.getKey())){
				QFilter qFilter1 = getqFilter(currNodeId);
				QFilter qFilter2 = new QFilter("templatetype", "=", BgTemplateTypeEnum.DYNAMIC.getNumber());
				// The report query list always shows dynamic templates only. The catalog node
				// filter is added when the node yields one.
				if(qFilter1 == null){
					e.getQFilters().add(qFilter2);
				}else{
					e.getQFilters().add(qFilter1.and(qFilter2));
				}
			}else if("tab_dimset".equals(currTab)&&"billlistap4".equals(billList.getKey())){
				e.getQFilters().add(dataDimFilter());
			}else if("tab_myinterest".equals(currTab)){
				if("billlistap2".equals(billList.getKey())){
					// Shared-with-me rows must name the current user as receiver, have share
					// status A and belong to the current model.
					QFilter qFilter5 = new QFilter("receiver", "=", ReportQueryHelper.getUserId());
					QFilter qFilter6 = new QFilter("sharestatus", "=", "A");
					QFilter qFilter7 = new QFilter("modelid", "=", getModelId());
					e.getQFilters().add(qFilter5.and(qFilter6).and(qFilter7));
				}else{
					e.getQFilters().add(getInterestFilter(currNodeId));
				}
			}
			return;
		}
	}


	/**
	 * One plugin instance listens to all five lists. Handlers must tell the lists apart by key.
	 */
	private void addListPanelListener() {
		BillList billlistap =(BillList)this.getControl("billlistap");
		BillList billlistap1=(BillList)this.getControl("billlistap1");
		BillList billlistap2=(BillList)this.getControl("billlistap2");
		BillList billlistap4=(BillList)this.getControl("billlistap4");
		BillList myreportbilllist = (BillList)this.getControl("myreportbilllist");
		billlistap.addHyperClickListener(this);
		billlistap1.addHyperClickListener(this);
		billlistap2.addHyperClickListener(this);
		billlistap4.addHyperClickListener(this);
		myreportbilllist.addHyperClickListener(this);
		billlistap.addSetFilterListener(this);
		billlistap1.addSetFilterListener(this);
		billlistap2.addSetFilterListener(this);
		billlistap4.addSetFilterListener(this);
		myreportbilllist.addSetFilterListener(this);
	}

	private void beginExport() {
		getView().getPageId();
		String templatemodleCache = (String)getCache("TemplateModel");
		// Export needs a confirmed dimension combination in the TemplateModel cache.
		if(StringUtils.isEmpty(templatemodleCache)){
			getView().showTipNotification(ResManager.loadKDString("请先确定维度组合","ReportQueryProcess_61","epm-eb-formplugin", new Object[0]));
			return;
		}
		// Linked maps keep the page dimensions in template order. The payload is template id
		// mapped to (dimension number mapped to first member id).
		Map<String,Map<String,Long>> map = new LinkedHashMap<>(16);
		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(templatemodleCache);
		// The template is saved before the page dimensions are checked, so an export that stops
		// below still leaves it saved.
		Long templateId = ReportQueryHelper.saveTemplate(templateModel,templatemodleCache);
		Map<String,Long> dimMemberMap = new LinkedHashMap<>(16);
		List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		if(pagemembentry==null){
			getView().showTipNotification(ResManager.loadKDString("页面维不存在","ReportQueryProcess_62","epm-eb-formplugin", new Object[0]));
			return;
		}
		for (IPageDimensionEntry iPageDimensionEntry:pagemembentry) {
			String dimNumber = iPageDimensionEntry.getDimension().getNumber();

			// A page dimension with no members means the combination changed without confirming.
			// Export stops before any form opens.
			if (CollectionUtils.isEmpty(iPageDimensionEntry.getMembers())) {
				getView().showTipNotification(ResManager.loadKDString("维度组合已改变，请点击维度组合的确定按钮后再操作","ReportQueryProcess_63","epm-eb-formplugin", new Object[0]));
				return;
			}

			Long memberId = iPageDimensionEntry.getMembers().get(0).getId();
			dimMemberMap.put(dimNumber,memberId);
		}
		map.put(String.valueOf(templateId),dimMemberMap);
		FormShowParameter formShowParameter =new FormShowParameter();
		formShowParameter.setFormId("eb_export_gm");
		formShowParameter.setCustomParam("taskprocessid","0");
		formShowParameter.setCustomParam("processtype","TASK");
		formShowParameter.setCustomParam("isReportQuery","1");
		formShowParameter.setCustomParam("temp",SerializationUtils.serializeToBase64(map));
		formShowParameter.setCustomParam("isShowEmptyRow",getCache("isEmptyrowsVisible"));
		formShowParameter.setCustomParam("isShowEmptyCol", getCache("isEmptycolsVisible"));
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanel4export");
		// The export form opens inside flexpanel4export, and its close comes back as exportReport.
		CloseCallBack closeCallBack = new CloseCallBack(this,"exportReport");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Created from the model id on first use and reused afterwards.
	 */
	public IModelCacheHelper getModelCacheHelper()
	{
		if(modelCacheHelper==null)
			modelCacheHelper =ModelCacheContext.getOrCreate(getModelId());
		return modelCacheHelper;
	}


}
