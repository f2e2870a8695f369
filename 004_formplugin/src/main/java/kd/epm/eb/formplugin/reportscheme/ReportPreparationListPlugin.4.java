package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener {

	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

	private Long getCurrentOrgId() {
		return IDUtils.toLong(this.getPageCache().get("current_org"));
	}

	private Long getProcessId() {
		return IDUtils.toLong(this.getPageCache().get("current_processid"));
	}

	private IModelCacheHelper modelCacheHelper = null;

	private IModelCacheHelper getModelCacheHelper() {
		Long modelId = getModelId();
		if(IDUtils.isEmptyLong(modelId)){
			return null;
		}
		// The helper is created once per plugin instance from the first non-empty model id. Later
		// calls return the same helper.
		if(modelCacheHelper == null){
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCacheHelper;
	}

	private Long getCurrentReportProcessId() {
		return IDUtils.toLong(this.getPageCache().get("current_report_id"));
	}

	private String getExportDataEntityName() {
		Long currentReportProcessId = getCurrentReportProcessId();
		if(IDUtils.isEmptyLong(currentReportProcessId)){
			return "";
		}
		// Each getter loads the report process again. A missing id or record yields an empty name
		// rather than null.
		DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
		if(reportProcessObj == null){
			return "";
		}
		return reportProcessObj.getString("entity.name");	
	}

	private String getExportDataVersionName() {
		Long currentReportProcessId = getCurrentReportProcessId();
		if(IDUtils.isEmptyLong(currentReportProcessId)){
			return "";
		}
		DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
		if(reportProcessObj == null){
			return "";
		}
		return reportProcessObj.getString("version.name");	
	}

	private void cacheCurrentDataUnitKey(String dataUnitKey) {
		// The misspelled cache key must match the one read in getCurrentDataUnitKey, or the cached
		// unit is silently lost.
		this.getPageCache().put("currrentDataUnitKey", dataUnitKey);
	}

	private String getCurrentDataUnitKey() {
		return this.getPageCache().get("currrentDataUnitKey");
	}

	private void openExportDataList(ReportExportTypeEnum exportTypeEnum) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setCustomParam("templateId", getTemplateId());
		formShowParameter.setCustomParam("entityId", getCurrentOrgId());
		
		formShowParameter.setCustomParam("processId", getProcessId());
		formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
		formShowParameter.setCustomParam("entityName", getExportDataEntityName());
		formShowParameter.setCustomParam("versionName", getExportDataVersionName());
		
		formShowParameter.setCustomParam("orgViewId",this.getOrgViewId());
		
		formShowParameter.setCustomParam("exportType", exportTypeEnum);
		
		formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin", new Object[0])
		: ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("isShowEmptyRow", this.isShowEmptyRow());
		formShowParameter.setCustomParam("isShowEmptyCol", this.isShowEmptyCol());
		MemberDisplayTypeEnum showDimType = getShowDimType();
		formShowParameter.setCustomParam("showDimType", showDimType.index);
		ITemplateModel templateModel = getTemplateModel();
		if (templateModel == null) {
			// Without a template model the method returns before showing anything, so every
			// parameter set above is discarded.
			return;
		}
		
		// 数据单位：优先取缓存的当前单位
		String currentDataUnitKey = getCurrentDataUnitKey();
		if(StringUtils.isNotBlank(currentDataUnitKey)){
			// Only the last character of the cached key is passed as the data unit. The isNotBlank
			// guard above ensures the substring has at least one character.
			String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length()-1);
			formShowParameter.setCustomParam("dataUnit", changeunit);
		}else{
			formShowParameter.setCustomParam("dataUnit", templateModel.getTemplateBaseInfo().getDataunit());
		}	
		formShowParameter.setCustomParam("processType", ProcessTypeEnum.REPORT.getNumber());
		formShowParameter.setCustomParam("billstatus", BgTaskExecuteHelper.getBillStatus(getCurrentReportProcessId()));

		// 提前登记当前主页面上的页维度成员
		//key是number，value也是number
		Map<String,String> defaultDimMemberMap = new HashMap<String,String>(16);
		Map<String,Long> dimNumIdMap = new HashMap<String,Long>(16);
		// This replaces the empty map created above. dimNumIdMap is filled as a side effect, but
		// only the number map is serialized into the form parameters.
		defaultDimMemberMap = getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
	
		formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(defaultDimMemberMap));
		formShowParameter.setFormId("bgm_exportreportlist");
		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.ExportReportListPlugin");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "exportReportList"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// This overrides the caption chosen above for template exports.
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
			formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin", new Object[0]));
		}
		formShowParameter.setShowTitle(true);
		this.getView().showForm(formShowParameter);

	}

	private MemberDisplayTypeEnum getShowDimType() {
		// The display type is cached per report process id. A non-numeric value makes parseInt
		// throw. An index matching no enum value falls back to NAME.
		String memberDisplayType = (String)this.getPageCache().get("MemberDisplayType"+getCurrentReportProcessId());
		if(memberDisplayType != null) {
			int typeIndex = Integer.parseInt(memberDisplayType);
			for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
		        if (value.index == typeIndex) {
		            return value;
		        }
		    }
		}
		return MemberDisplayTypeEnum.NAME;
	}

	/**
	 * 获取当前页面默认的维度成员
	 */
	private Map<String, String> getCurrentDefaultPageDimMemberMap(ITemplateModel templateModel,Map<String,Long> dimIdMap) {
		Map<String, String> result = new HashMap<String,String>(16);
		List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
		
		for (IPageDimensionEntry dimensionEntry : pagemembentry) {
			String number = dimensionEntry.getDimension().getNumber();
			final Object[] value = new Object[1];
			// The cached F7 mapping goes from field key to dimension number. Only the first field
			// whose value equals this dimension's number is read. If the mapping is absent or the
			// field is empty, the dimension is skipped.
			String f7serial = (String)this.getPageCache().get("f7_mapping_cache");
			if(StringUtils.isNotEmpty(f7serial)) {
				Map<String,String> dim_f7Key = (Map<String,String>)ObjectSerialUtil.deSerializedBytes(f7serial);
				for (Map.Entry<String, String> entry : dim_f7Key.entrySet()) {
					String entryValue = entry.getValue();
					String key = entry.getKey();
					if(StringUtils.equals(entryValue, number)) {
						value[0] = this.getModel().getValue(key);
						break;
					}
				}
			}
			if(value[0] == null) {
				continue;
			}
			// The mapped field value is assumed to be a DynamicObject carrying "number" and "id".
			DynamicObject dynamicObject = (DynamicObject)value[0];
			result.put(number, dynamicObject.getString("number"));
			dimIdMap.put(number, dynamicObject.getLong("id"));
		}
		return result;
	}
	
	private void setExportBtnEnableByNodeId(String nodeId){
		String currentTab = this.getCurrentTab();
		boolean enable = false;
		boolean visible = false;
		// The export and batch import buttons are enabled and shown only on the org tab, with a
		// focused node, when the cached org tree root has children.
		if(StringUtils.equals("orgtab", currentTab) && StringUtils.isNotBlank(nodeId)){
			String orgtree = (String)this.getPageCache().get("orgtree");
			if(StringUtils.isNotBlank(orgtree)) {
				TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(orgtree, TreeNode.class);
				List<TreeNode> children = rootNode.getChildren();
				if(CollectionUtils.isNotEmpty(children)) {
					enable = true;
					visible = true;
				}
			}
		}
		this.getView().setEnable(enable, "btn_export_data","btn_batch_import_data");
		this.getView().setVisible(visible, "btn_export_data","btn_batch_import_data");
	}
	
	private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
		if (!checkCurrentLeftNodeIsOrg()) {
			return;
		}
		// An empty list has already produced its own tip inside getSelectedReportProcessIdSet, so
		// this returns quietly.
		List<Long> reportProcessIdSet = getSelectedReportProcessIdSet();
		if (CollectionUtils.isEmpty(reportProcessIdSet)) {
			return;
		}
		
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bgm_reportexport");
		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("period", getPeriodId());
		formShowParameter.setCustomParam("dataType", getDataTypeId());
		formShowParameter.setCustomParam("version", getVersionId());
		formShowParameter.setCustomParam("orgViewId", this.getOrgViewId());
		formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
		formShowParameter.setCustomParam("processId", getSchemeAssignInHyperLink());
		formShowParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
		formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(reportProcessIdSet));
		formShowParameter.setCustomParam("exportType", exportTypeEnum);
		if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
			formShowParameter.setCaption(ResManager.loadKDString("模板导出","ReportPreparationListPlugin_excel_07", "epm-eb-formplugin", new Object[0]));
		}
		this.getView().showForm(formShowParameter);
	}

	private boolean isShowEmptyRow() {
		String isEmptyrowsVisible = (String)this.getPageCache().get("isEmptyrowsVisible");
		// An absent flag means empty rows are shown. Any value other than "true" hides them.
		if(StringUtils.isEmpty(isEmptyrowsVisible)) {
			return true;
		}
		return StringUtils.equals("true", isEmptyrowsVisible);
	}

	
	private boolean isShowEmptyCol() {
		String isEmptycolsVisible = (String)this.getPageCache().get("isEmptycolsVisible");
		// An absent flag means empty columns are shown. Any value other than "true" hides them.
		if(StringUtils.isEmpty(isEmptycolsVisible)) {
			return true;
		}
		return StringUtils.equals("true", isEmptycolsVisible);
	}
	
	//获取视图id
    private Object getOrgViewId() {
        Object scheme = this.getModel().getValue("schemecondition");
        if (scheme == null) {
            // Without a scheme condition this returns 0L, so callers always receive a Long.
            return 0L;
        }
        return ((DynamicObject) scheme).getLong("orgview.id");
    }
    
    private List<Long> getSelectedReportProcessIdSet() {
		List<Long> result =new ArrayList<Long>(16);
		EntryGrid control = (EntryGrid) this.getControl("billlist_entity");
		int[] selectRows = control.getSelectRows();
		// With no selection the user is told to pick reports and an empty list is returned.
		if(selectRows == null || selectRows.length == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin", new Object[0]));
			return result;
		}
		boolean isExistUnProcess = false;
		for (int selectRow : selectRows) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
			long reportProcessId = entryRowEntity.getLong("process.id");
			// Rows without a saved report process are left out of the result. One tip is shown for
			// all of them after the loop.
			if(IDUtils.isEmptyLong(reportProcessId)) {
				isExistUnProcess = true;
				continue;
			}
			result.add(reportProcessId);
		}
		if(isExistUnProcess){
			this.getView().showTipNotification(ResManager.loadKDString("没有保存的报表不能导出数据", "ReportPreparationListPlugin_03", "epm-eb-formplugin", new Object[0]));
		}
		return result;
	}
	
	/**
     * 判断当前左树选中节点是否为组织,如果不是提示前端，并返回false
     */
    private boolean checkCurrentLeftNodeIsOrg() {
	    String focusNodeId = this.getFocusNodeId();
		String currentTab = this.getCurrentTab();
		if(StringUtils.isBlank(focusNodeId) || !StringUtils.equals(currentTab, "orgtab")){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "ReportPreparationListPlugin_excel_08", "epm-eb-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

    private long getLeftCurrentEntityId() {
    	String focusNodeId = this.getFocusNodeId();
		String currentTab = this.getCurrentTab();
		// A node id of "0" also counts as no entity. Otherwise the second "#"-separated segment is
		// parsed, so "x#123" gives 123 and ids with fewer than two segments give 0.
		if(StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, "0") || !StringUtils.equals(currentTab, "orgtab")){
			return 0L;
		}
		String[] split = focusNodeId.split("#");
		if(split.length < 2){
			return 0L;
		}
		
		return IDUtils.toLong(split[1]);
	}
    
    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = getControl("splitcontainerap1");
        // hidePanel takes "hide", so the show flag is negated.
        splitcontainerap.hidePanel(SplitDirection.left, !showLeftSplit);
    }

    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
    	this.setItemvisible(showLeftTree,"splitpanelap2","lefttreepanel","flexpanelap");
    	this.setItemvisible(!showLeftTree,"multrptpanel");
        this.switchLeftSplitContainer(showLeftTree);

        if (showLeftTree) {
        	selectRow();
        	// 清空spread
        	ISpreadContainer spreadContainer = new SpreadContainer(getView(),"report");
        	// An empty workbook with zero sheets clears the spread before its manager cache entry
        	// is removed.
        	spreadContainer.rebuildSpread("{\"version\": \"14.2.3\",\"sheetCount\": 0,\"customList\": []}");
        	this.getPageCache().remove("spread_mananger_cache_key");
        	this.getView().setVisible(false, BgTaskConstant.getInstance().getF7Keys());
        	//更新报表列表
        	refreshReportList();
        }
    }

    public void selectRow(){
		String totalSelect = (String)this.getView().getPageCache().get("totalSelect");
		Set<Long> processIds = new HashSet<Long>(16);
		// The selection is kept across pages as a Base64-serialized set of process ids. Only rows
		// on the current page are reselected from it.
		if (StringUtils.isNotEmpty(totalSelect)) {
			processIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(totalSelect);
		}
		
		MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
		
		int pageRow = control.getPageRow();
		int pageIndex = 0;
		String currentPageIndex = (String)this.getPageCache().get("currentPageIndex");
		if(StringUtils.isNotEmpty(currentPageIndex)) {
			pageIndex = Integer.parseInt(currentPageIndex)-1;
		}
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billlist_entity");
		List<Integer> containIndex = new ArrayList<Integer>(16);
		for(int j=0;j<entryEntity.size();j++) {
			DynamicObject dynamicObject = entryEntity.get(j);
			if(dynamicObject==null) {
				continue;
			}
			long processId = dynamicObject.getLong("process.id");
			if(processIds.contains(processId)) {
				// The cached page index is 1-based, so the row is converted to an absolute grid
				// index. For example, page "2", pageRow 20 and local row 3 give 1*20+3 = 23.
				containIndex.add(pageIndex*pageRow+j);
			}
		}
		if(containIndex.size()>0) {
			int[] rows = new int[containIndex.size()];
			for(int i=0;i<containIndex.size();i++) {
				rows[i]=containIndex.get(i);
			}
			// The first matching row becomes the focused row.
			control.selectRows(rows, rows[0]);
		}else {
			// 当前页没有已选中的行时清空选择
			control.clearEntryState();
		}

	}
	
	 private boolean reportPanelIsVisible(){
		return getView().getControl("multrptpanel") != null ;
	}
	 
	private void updateReportStatus(){
		String processid = (String) this.getPageCache().get("current_report_id");
		String orgViewId = (String) this.getPageCache().get("CURRENT_ORG_VIEW");
	    // Both the report id and the org view id must be cached. A non-numeric value would make
	    // parseLong throw.
	    if (kd.bos.util.StringUtils.isEmpty(processid) || kd.bos.util.StringUtils.isEmpty(orgViewId))
	      return;
	    ApproveBillUtil.updateReportStatus(getModelId(), Long.parseLong(processid), Long.parseLong(orgViewId));
	}
	
	public void auditRefresh(boolean isAudit) {
		// Audit refresh is blocked only while there are unsaved changes. A plain refresh always
		// proceeds.
		if (isAudit && isModified()) {
			getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[] {}));
			return;
		}
		clickRefresh();
	}
	
	protected boolean isModified() {
		try {
			// With no report process plugin the report counts as unmodified. A KDBizException is
			// logged, shown to the user and also treated as unmodified.
			return this.getReportProcessPlugin() != null ? getReportProcessPlugin().isModified() : false;
		} catch (KDBizException e) {
			log.error(e);
			getView().showErrorNotification(e.getMessage());
			return false;
		}
	}
	
	private Boolean checkReportProcessStatus() {
		Long curPageProcessId = IDUtils.toLong(this.getPageCache().get("curPageProcessId"));
		// A zero cached page process id falls back to the current report process id. A zero result
		// skips the status check and allows the action.
		if(curPageProcessId == 0L) {
			curPageProcessId = this.getCurrentReportProcessId();
		}
		if(curPageProcessId != 0L) {
			
			String approveBillStatus = BgTaskExecuteHelper.getBillStatus(curPageProcessId);
			// Bill status "B" or "E" blocks the action outright.
			if (StringUtils.equals(approveBillStatus, "B")
				|| StringUtils.equals(approveBillStatus, "E") ) {
				return false;
			}
		}

		return true;
	}
	
    private Boolean checkReportProcessStatusAndApproveEdit() {
		Long curPageProcessId = IDUtils.toLong(this.getPageCache().get("curPageProcessId"));
		if(curPageProcessId == 0L) {
			curPageProcessId = this.getCurrentReportProcessId();
		}
		if(curPageProcessId != 0L) {
			
			String approveBillStatus = BgTaskExecuteHelper.getBillStatus(curPageProcessId);
			// Status "E" always blocks. Status "B" blocks unless approveEdit allows editing for
			// the model and the parent view's app id, which requires a parent view.
			if(StringUtils.equals(approveBillStatus, "E")){
				return false;
			}else if(StringUtils.equals(approveBillStatus, "B")){
				if (!CommonUtils.approveEdit(getModelId(), this.getView().getParentView().getFormShowParameter().getAppId()))
					return false;
			}
		}
		return true;
	}
	
	/** 判断是否可保存 */
	private boolean canSaveReport(){
		// A mutex lock blocks saving before any other check. For an approve bill, only an auditor
		// may save.
		if ("true".equals(getPageCache().get("lockedbymutex"))){
			return false;
		}
		if (this.getRptPluginCommonLogic().isApproveBill()){
			return currentUserIsAuditor();
		}
		return true;
	}
	
	/**
	 * 判断当前用户是否为审核用户
	 */
	private boolean currentUserIsAuditor() {
		return this.getRptPluginCommonLogic().currentUserIsAuditor();
	}
    
    protected void showConfirm(String msg, String callBackId) {
        // The callback id is what lets the confirm handler tell which question was answered.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId,this));
	}
    
    private void clearFilterConditionValue() {
		initSearchValue();
	}

}
