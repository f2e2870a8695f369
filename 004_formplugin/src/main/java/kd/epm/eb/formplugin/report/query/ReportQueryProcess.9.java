package kd.epm.eb.formplugin.report.query;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.collections4.CollectionUtils;

public class ReportQueryProcess extends AbstractFormPlugin
	implements EBPermission, TreeNodeClickListener,
	HyperLinkClickListener, EbMembPerm, SetFilterListener,
	DynamicPage, MainPage, ReportQueryDesignerConstant {
	
	private DynamicReportProcess dynamicReportProcess=null;
	
	private FixReportProcess fixReportProcess=null;
	
	private SpreadContainer spreadInvoker;
	
	/**
	 * 展开设计器
	 * @param templateModel
	 */
	private void showInContainerDesigner(ITemplateModel templateModel, boolean isShareNode) {
		
		getView().setVisible(!isShareNode, new String[] {"designer_switchlist","designer_float"});
		setCache("isMyShareNode", SerializationUtils.toJsonString(isShareNode));
		FormShowParameter showParameter = new FormShowParameter();
		setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
		String pageId = getPageIdAndCache(getPageCache(),"eb_rptquerydesigner");
		showParameter.setPageId(pageId);
		
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
		showParameter.setCustomParam("targetPkId", this.getPkIdFromTargetData());
		showParameter.setCustomParam("targetFlag", this.getTargetFlag());
		showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
		showParameter.setCustomParam("cur_node_id", this.getCurrentNodeId());
		showParameter.setCustomParam("cache_tree_node",  SerializationUtils.toJsonString(this.getCacheTreeNode()));
		
		showParameter.setCustomParam(this.getCurNodeCacheName(), this.getCache(this.getCurNodeCacheName()));
		if(templateModel!=null) {
			showParameter.setCustomParam("TemplateModel",
					TemplateModelJSONUtil.toJSONString(templateModel));
		}
		if("tab_myinterest".equalsIgnoreCase(this.getCache("cache_tab"))) {
			showParameter.setCustomParam("reportqueryid", getCache("reportqueryid"));
		}
		String querySettingCacheKey="querysetting"+getCache("reportqueryid");
		boolean showQuerySetting=getCache(querySettingCacheKey)!=null;
		
		getView().setVisible(showQuerySetting, new String[] {"btn_querysetting"});
		if(showQuerySetting) {
			String querySetting=getCache(querySettingCacheKey);
			showParameter.setCustomParam("querysetting", querySetting);
			
			ShareSettingDto shareSettingDto=(ShareSettingDto) SerializationUtils.fromJsonString(querySetting,ShareSettingDto.class);
			this.getOrCacheUnit(shareSettingDto.getDataUnit());
			this.getOrCacheHideEmptyRow(shareSettingDto.getHideEmptyDataRow());
			this.getOrCacheHideEmptyCol(shareSettingDto.getHideEmptyDatCol());
			this.getOrCacheMemberShowType(shareSettingDto.getMemberShowType());
		}
		showParameter.setCustomParam("isMyShareNode", isShareNode);
		showParameter.setFormId("eb_rptquerydesigner");
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("designer");
		showParameter.setCaption(ResManager.loadKDString("设计器","ReportQueryProcess_74","epm-eb-formplugin",new Object[0]));
		getView().showForm(showParameter);
	}

	/**
	 * 打开浮动设计器
	 */
	private void toOpenFloatDesigner() {
		// 判断是否为我的共享表进入
		boolean isMyShareNode = Boolean.parseBoolean(this.getCache("isMyShareNode"));
		String operation = isMyShareNode? "openFloatDesignerShare":"openFloatDesigner";
		CommandParam commandParam = new CommandParam("eb_reportqueryprocess", "eb_rptquerydesigner", operation,
				new Object[0]);
		sendMsg(this.getView(), commandParam);
	}

	/**
	 * 打开浮动设计器
	 * @param templateModel
	 */
	private void openFloatDesigner(ITemplateModel templateModel, boolean isShareNode) {
		if (templateModel == null) {
			this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		String pageId = getPageIdAndCache(getPageCache(),"eb_rptquerydesigner");
		showParameter.setPageId(pageId);
		showParameter.setFormId("eb_rptquerydesigner");
		showParameter.setCustomParam("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
		showParameter.setCustomParam("targetPkId", this.getPkIdFromTargetData());
		showParameter.setCustomParam("targetFlag", this.getTargetFlag());
		showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
		showParameter.setCustomParam("cur_node_id", this.getCurrentNodeId());
		showParameter.setCustomParam(this.getCurNodeCacheName(), this.getCache(this.getCurNodeCacheName()));
		String querySettingCacheKey="querysetting"+getCache("reportqueryid");
		if(StringUtils.isNotEmpty(this.getCache(querySettingCacheKey))) {
			String querySetting=getCache(querySettingCacheKey);
			showParameter.setCustomParam("querysetting", querySetting);
		}
		// 判断是否为“我的共享表”进入
		showParameter.setCustomParam("isMyShareNode", isShareNode);
		showParameter.setCloseCallBack(new CloseCallBack(this, "eb_rptquerydesigner"));
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("设计器", "ReportQueryProcess_74", "epm-eb-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
		this.setShowDimPanel(false);
	}

	/**
	 * 打开分级页面
	 * @param templateModel
	 */
	private void openDesignerListPage(ITemplateModel templateModel) {
		String formId="eb_rptquerydesigner_list";
		if(templateModel==null) {
			this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCustomParam("TemplateModel",TemplateModelJSONUtil.toJSONString(templateModel));
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
		showParameter.setCloseCallBack(new CloseCallBack(this,formId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		this.getView().showForm(showParameter);
		this.setShowDimPanel(false);
	}
	
	/**
	 * 处理设计器的回传客户端指令。
	 * @param com
	 */
	public void dealMsg(CommandParam com) {
		String operation = com.getOperation();

		if ("dimdesigner".equals(operation)) {
			showSettingRpt(com);
		}
		else if ("close_designer".equals(operation))
		{
			setShowDimPanel(false);
		}
		else if ("show_designer".equals(operation))
		{
			 setShowDimPanel(true);
		}
	}
	
	private void showSettingRpt(CommandParam com) {
		List<Object> param = com.getParam();
		if (param == null || param.size() < 3) {
			throw new KDBizException(ResManager.loadKDString("设计器返回数据异常。", "ReportQueryProcess_73", "epm-eb-formplugin",
					new Object[0]));
		}
		
		// 注入前校验树选择的数据与当前是否为同一个。
		Object nodeId = param.get(0);
		if(!this.getCurrentNodeId().equals(nodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。", "ReportQueryProcess_72", "epm-eb-formplugin",
					new Object[0]));
			return;
		}
		
		this.setCache("cache_designer_node_id", nodeId.toString());
		String operationKey = (String) param.get(1);
		String templateModelParam = (String) param.get(2);
		kd.epm.eb.spread.template.ITemplateModel templateModel = TemplateModelJSONUtil
				.parseITemplateModel(templateModelParam);
		if (templateModel == null) {
			return;
		}
		
		this.dealOperation(templateModel,operationKey);
	}
	
	private void dealOperation(kd.epm.eb.spread.template.ITemplateModel templateModel,String operationKey) {
		switch (operationKey) {
		// 刷新报表数据
		case "refreshReport":
			this.afterGetTemplateModel(templateModel);
			break;
		// 打开浮动设计器
		case "openFloatDesigner":
			this.openFloatDesigner(templateModel, false);
			break;
		// 另存共享表打开浮动设计器事件
		case "openFloatDesignerShare":
			this.openFloatDesigner(templateModel, true);
			break;
		// 检查共享表是否已经存在，不存在则继续流程
		case "checkExistRptTarScheme":
			boolean exist = this.checkExistRptTarScheme(templateModel);
			if (exist) {
				this.getView().showTipNotification(ResManager.loadKDString("该方案已存在，无需另存", "ReportQueryProcess_69", "epm-eb-formplugin", new Object[0]));
				return;
			}
			this.openReportQuerySchemeEditPage();
			break;
		case "checkBeforeInterst":
			afterGetTemplateModel(templateModel);
			openRptQueryInfo("interest_close","add");
			break;
		case "checkBeforeSaveInterest":
			afterGetTemplateModel(templateModel);
			openRptQueryInfo("interest_close","saveas");
			break;
		case "checkBeforeShare":
			openQuerySettingPage(templateModel, false);
			break;
		// 打开分级列表
		case "openDesignerListPage":
			this.openDesignerListPage(templateModel);
			break;
		case "loadReport":
			this.loadReportByTemplateModel(templateModel);
			break;
		case "loadFixReport":
			this.loadFixReportByTemplateModel(templateModel);
			break;
		default:
			break;

		}
	}
	
	/**
	 * 打开查询设置弹窗
	 */
	private void openQuerySettingPage(ITemplateModel templateModel,boolean isMyShareNode) {
		String formId="eb_querysetting";
		if(templateModel==null) {
			this.getView().showTipNotification(ResManager.loadKDString("构建templateModel失败。", "", "epm-eb-formplugin", new Object[0]));
			return;
		}
		
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.setCustomParam("TemplateModel",TemplateModelJSONUtil.toJSONString(templateModel));
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("dataset", this.getDataSetId());
	    showParameter.setCustomParam("templatetype", this.getCache("templatetype"));
		//获取当前页签的树节点缓存
		String treeNodeName=this.getTreeNodeCacheName(this.getCache("cache_tab"));
		String treeNodeStr=this.getCache(treeNodeName);
		showParameter.setCustomParam("cache_tab", getCache("cache_tab"));
		showParameter.setCustomParam("cacheTreeNode",treeNodeStr );
		showParameter.setCustomParam("currentNodeId", this.getCurrentNodeId());
		showParameter.setCustomParam("reportId", this.getCurrentNodeId());
		showParameter.setCustomParam("isMyShareNode", isMyShareNode);
		if(isMyShareNode) {
	        String querySettingCacheKey="querysetting"+getCache("reportqueryid");
	        String cache_querySetting=getCache(querySettingCacheKey);
	        if(cache_querySetting!=null) {
	        	showParameter.setCustomParam("querysetting", cache_querySetting);
	        }
	        
		}
		else {
			ShareSettingDto shareSettingDto=new ShareSettingDto();
			this.setShareQuerySettingValue(shareSettingDto);
			showParameter.setCustomParam("querysetting", SerializationUtils.toJsonString(shareSettingDto));
		}
		
		showParameter.setCloseCallBack(new CloseCallBack(this, formId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCaption(ResManager.loadKDString("分享设置", "", "epm-eb-formplugin", new Object[0]));
		if(isMyShareNode) {
			StyleCss css=new StyleCss();
			css.setHeight("450px");
			showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.setCaption(ResManager.loadKDString("查询设置", "", "epm-eb-formplugin", new Object[0]));
		}
		this.getView().showForm(showParameter);
	}
	
	private void afterGetTemplateModel(kd.epm.eb.spread.template.ITemplateModel templateModel) {
		this.getCache("cache_tab");
		String templateType=BgTemplateTypeEnum.DYNAMIC.getNumber();
		String isReport="1";
		this.setCache("templatetype", templateType);
		this.setCache("isreport", isReport);
		this.setCache("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
		
		Map<String, Long> defaultDimMember=new HashMap<>(16);
		Map<String,Set<String>> bizRuleDimMember=new HashMap<>(16);
		for (IPageDimensionEntry p : templateModel.getPagemembentry()) {
			defaultDimMember.put(p.getDimension().getNumber(), p.getMembers().get(0).getId());
			Set<String> memNums=new HashSet<>(16);
			memNums.add(p.getMembers().get(0).getNumber());
			bizRuleDimMember.put(p.getDimension().getNumber(),memNums);
		}
		if(dynamicReportProcess==null) {
			this.initReportPlugin(templateType,isReport);
		}
		dynamicReportProcess.setTemplateModel(templateModel);
		dynamicReportProcess.setDefaultDimMember(defaultDimMember);
		// 处理业务规则
		Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
		TemplateTaskDto templateTaskDto=new TemplateTaskDto(0l,null,bizRuleDimMember);
		RuleRelationService.getInstance().bindRuleToOneTemplate(templateTaskDto, datasetId, false);
		if(CollectionUtils.isNotEmpty(templateTaskDto.getRuleIds())) {
			dynamicReportProcess.setBizRules(templateTaskDto.getRuleIds());
			this.setCache("cache_bizRule_query", SerializationUtils.toJsonString(templateTaskDto.getRuleIds()));
		}
		else {
			dynamicReportProcess.setBizRules(null);
			this.clearCache("cache_bizRule_query");
		}
		// 加载报表数据
		dynamicReportProcess.afterCreateNewData(null);
		
		// 判断查询表格是否是收缩状态
        String isShrink = this.getPageCache().get("isShrink");
		if (StringUtils.isNotEmpty(isShrink)) {
			spreadInvoker.expandRowOrColOutlines(10, false, 0, true);
		} else {
			spreadInvoker.expandRowOrColOutlines(10, true, 0, true);
		}
		
		SpreadContainer spContainer = new SpreadContainer(this.getView(), "report");
		spContainer.setVirtualMode("virtualModelCallBack", true);
	    // spread容器关闭工具栏
	    spContainer.closeToolbar();
		getPageCache().put("isVirtualMode", "1");
		spContainer.setDisplayContent("", "", "");
		//数据单位
		this.dataUnitChange(this.getOrCacheUnit(null));
		//维度显示类型
		dynamicReportProcess.itemClick(new ItemClickEvent(this, this.getOrCacheMemberShowType(null), "donothing"));
		//隐藏|显示空行、空列
		this.hideShowEmptyRows("0".equals(this.getOrCacheHideEmptyRow(null)));
		this.hideShowEmptyCols("0".equals(this.getOrCacheHideEmptyCol(null)));
		//自适应列宽
		dynamicReportProcess.autoFitCols(true);
		
		this.saveUserQueryFilter(templateModel);
	}
	
	private void saveUserQueryFilter(ITemplateModel templateModel) {
		String tab = this.getCache("cache_tab");
		// 仅在维度设置页签且无目标数据时保存查询方案
		if(tab.equalsIgnoreCase("tab_dimset") && StringUtils.isEmpty(this.getPkIdFromTargetData())) {
			String curTreeNodIdStr=this.getCurrentNodeId();
			if(!StringUtils.isEmpty(curTreeNodIdStr)) {
				ReportQueryHelper.SaveUserQueryScheme(ReportQueryHelper.getUserId(), this.getModelId(), Long.parseLong(curTreeNodIdStr), templateModel);				
			}
		}
	}

	private String getOrCacheUnit(String unit) {
		if(unit==null) {
			String cache=this.getCache("cache_data_unit"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "btn_unit0";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_data_unit"+this.getCurrentNodeId(), unit);
			return null;
		}
	}
	private String getOrCacheMemberShowType(String memberShowType) {
		if(memberShowType==null) {
			String cache=this.getCache("cache_member_showtype"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "show_dimname";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_member_showtype"+this.getCurrentNodeId(), memberShowType);
			return null;
		}
	}
	
	private String getOrCacheHideEmptyRow(String hideEmptyRow) {
		if(hideEmptyRow==null) {
			String cache=this.getCache("cache_hide_empty_row"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "0";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_hide_empty_row"+this.getCurrentNodeId(), hideEmptyRow);
			return null;
		}
	}
	
	private String getOrCacheHideEmptyCol(String hideEmptyCol) {
		if(hideEmptyCol==null) {
			String cache=this.getCache("cache_hide_empty_col"+this.getCurrentNodeId());
			if(StringUtils.isEmpty(cache)) {
				return "0";
			}
			
			return cache;
		}
		else {
			this.setCache("cache_hide_empty_col"+this.getCurrentNodeId(), hideEmptyCol);
			return null;
		}
	}
	
	private void setShareQuerySettingValue(ShareSettingDto shareSettingDto) {
		shareSettingDto.setDataUnit(this.getOrCacheUnit(null));
		shareSettingDto.setHideEmptyDataRow(this.getOrCacheHideEmptyRow(null));
		shareSettingDto.setHideEmptyDatCol(this.getOrCacheHideEmptyCol(null));
		shareSettingDto.setMemberShowType(this.getOrCacheMemberShowType(null));
	}
	
	private  class ReportQuerySpreadAction extends SpreadActionAdapter implements ISpreadAction {

		public ReportQuerySpreadAction(AbstractFormPlugin plugin) {
			super(plugin);
		}
		
		@Override
		public void invokePluginMethod(SpreadEvent e) {
			String methodname=(String) e.getPostData().getInvokeParams().get("invokemethod");
			Object params= e.getPostData().getInvokeParams();
			try {
				if(dynamicReportProcess!=null) {
					MethodUtils.invokeMethod(dynamicReportProcess, methodname, params);
				}
				else if(fixReportProcess!=null) {
					MethodUtils.invokeMethod(fixReportProcess, methodname, params);
				}
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) {
				
			}
		}
		
		@Override
		public void showFormulaPanel(SpreadEvent e) {
		}
		
		@Override
		public void f7Click(SpreadEvent e) {
		}

		@Override
		public void cellIsLocked(SpreadEvent e) {
		}

		@Override
		public void getLookupData(SpreadEvent e) {
		}

		@Override
		public void setItemByIdFromClient(SpreadEvent e) {
		}

		@Override
		public void askExecute(SpreadEvent e) {
		}
	}
}
