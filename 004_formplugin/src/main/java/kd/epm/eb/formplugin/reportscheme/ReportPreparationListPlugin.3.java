package kd.epm.eb.formplugin.reportscheme;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for budget report preparation. It routes clicks from the left trees, toolbar and
 * report tabs, and opens the import form for the current scheme and report.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, EbMembPerm, IRptMutexSupport,FilterContainerInitListener,EntryGridBindDataListener
{

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "modelswitch":   //切换模型
				this.showModelForm();
				break;

			case "treepanelswitchrpt":   //收起左树
				// Unsaved changes that can be saved get a confirm keyed "treepanelswitchrpt"
				// instead, and the panel stays open here. Collapsing then depends on the confirm
				// callback.
				if(isModified() && canSaveReport()){
					this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]),"treepanelswitchrpt");
					break;
				}
				this.switchShowLeftPanel(true);
				break;
			case "searchbefore": {//查询上一个
				this.searchNext(-1, null);
				break;
			}
			case "searchnext": {
				this.searchNext(1, null);
				break;
			}
			case "searchbefore1": {
				this.searchNext(-1, null);
				break;
			}
			case "searchnext1": {
				this.searchNext(1, null);
				break;
			}
			case "tsearchbefore": {//查询上一个
				this.searchNext(-1, "templatecatalogtree");
				break;
			}
			case "tsearchnext": {
				this.searchNext(1, "templatecatalogtree");
				break;
			}
			case "orgcommit": {//组织机构批量提交
				TreeView orgtree = this.getView().getControl("ORGTREE");
				// The submit type is cached before any check. A failed check or a null tree still
				// leaves "batchCommit" in the page cache.
				getPageCache().put("submitType", "batchCommit");
				if (orgtree != null) {
					List<Map<String, Object>> selectedNodes = orgtree.getTreeState().getSelectedNodes();
					// Exactly one selected node is required. None or several selected nodes both
					// show the same prompt.
					if (selectedNodes != null && selectedNodes.size() == 1) {
						Map<String, Object> orgMap = selectedNodes.get(0);

						//选中的编制方案
						DynamicObject schemecondition = (DynamicObject) this.getView().getModel().getValue("schemecondition");
						if (schemecondition == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个编制方案", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//选中的预算期间
						DynamicObject year = (DynamicObject) this.getView().getModel().getValue("year");
						if (year == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个预算期间", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//选中的版本
						DynamicObject version = (DynamicObject) this.getView().getModel().getValue("version");
						if (version == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个版本", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//选中的数据类型
						DynamicObject datatype = (DynamicObject) this.getView().getModel().getValue("datatype");
						if (datatype == null) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个数据类型", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
							return;
						}

						//真实的组织机构id
						String[] ids = orgMap.get("id").toString().split("#");
						//没选叶子组织节点
						if (ids.length < 2) {
							this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
							return;
						}
						// ids[1] must be numeric, or Long.valueOf throws NumberFormatException.
						String memberNumber = DimensionServiceHelper.getMemberNumber(SysDimensionEnum.Entity.getMemberTreemodel(),
								Long.valueOf(ids[1]));
						// The org member number is cached for the commit that runs after the
						// confirm.
						getPageCache().put("select_org", memberNumber);

						Map paramMap = ControlParamsSettingUtil.getParamMap(this.getModelId(), ParamTreeTypeEnum.BGM_REPORT_CONTROL.getCode());
						String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表？", "ReportPreparationListPlugin_36", "epm-eb-formplugin", orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"));
						// When paramMap is present, "datalockswitch" is unboxed directly, so a
						// missing entry throws NullPointerException. The lock clue text is taken
						// only from the "zh_CN" entry of the audit trail name.
						if(Objects.nonNull(paramMap) && (boolean) paramMap.get("datalockswitch")){
							Map audittrail = (Map) paramMap.get("audittrail");
							tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织的编制方案“%2”、期间“%3”、版本“%4”、数据类型“%5”所有未提交的预算表，对应线索“%6”的数据同步锁定？",
									"ReportPreparationListPlugin_37", "epm-eb-formplugin", orgMap.get("text"), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), ((Map) audittrail.get("name")).get("zh_CN"));
						}
						// The callback id is the button key, so the confirm handler must match
						// "orgcommit".
						this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
					} else {
						this.getView().showMessage(ResManager.loadKDString("请选择一个组织", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
						return;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * An empty custom parameter is returned as null, the same as an absent one.
	 */
	private String getCurAuditNodeName() {
		String nodeName = (String) getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
		if(kd.bos.util.StringUtils.isNotEmpty(nodeName)){
			return nodeName;
		}
		return null;
	}



	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		// One message is shared by the save and currency-convert rejections.
		String curPageProcessErrorMsg = ResManager.loadKDString("当前页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]);

		switch (itemKey) {

			case "btn_refresh" :
				refreshReportList();
				break;
			case "btn_batchcommit":
				// Permission is checked before the submit state is cached or the command runs.
				checkPerm();
				//批量提交
				this.getPageCache().remove("select_org");
				getPageCache().put("submitType","batchCommit");
				new CommitCommandBGMReport(itemKey).execute(this);
				break;
			case "btn_batchopen":
				String totalSelect = this.getPageCache().get("totalSelect");
				Set<Long> processIds = new HashSet<Long>(16);
				if (StringUtils.isNotEmpty(totalSelect)) {
					// "totalSelect" holds a Base64-serialized Set<Long> of selected process ids.
					// It is copied into a fresh set.
					Set<Long> total = (Set<Long>) SerializationUtils.deSerializeFromBase64((String) totalSelect);
					processIds.addAll(total);
				}
				if (processIds.isEmpty()) {
					this.getView().showMessage(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
					return;
				}
				this.getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
				this.getRptPluginCommonLogic().batchOpenReports(processIds);
				break;
			case "refresh": {
				// Relation caches are cleared before the tab is re-fired, so the reload rebuilds
				// them.
				this.removeRelationCache();
				TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
				if (tabInfo != null) {
					fireReportTabSelectedEvent(tabInfo.getTabKey());

					if (getRptPluginCommonLogic().isApproveBill()) {
						List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
						if (cacheAuditList != null) {
							// In an approval bill, save is shown again only for reports already in
							// the cached audit list.
							if (cacheAuditList.contains(getPageCache().get("current_report_id"))) {
								getView().setVisible(true,"save");
							}
						}
					}
				}
				break;
			}//提交同级
			case "commit": {
				checkPerm();
				getPageCache().put("submitType","commit");
				// Status is updated before the command runs, and the list refreshes afterwards.
				updateReportStatus();
				new CommitCommandBGMReport(itemKey).execute(this);
				clickRefresh();
				break;
			}
			case "cancelcommit": {
				checkPerm();
				new CommitCommandBGMReport(itemKey).execute(this);
				clickRefresh();
				break;
			}
			case "btn_auditreview": {
				getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
				auditRefresh(true);
				getView().setVisible(true,  "save");
				break;
			}
			case "save": {
				if(!checkReportProcessStatusAndApproveEdit()){
					// Fires the "refresh" branch through itemClick, so the page reloads before the
					// tip appears.
					this.itemClick(new ItemClickEvent((Object)this, "refresh", ""));//定义新的ItemClickEvent，以便触发一些其他操作。
					this.getView().showTipNotification(curPageProcessErrorMsg);
					return;
				}

				//标识是数据浏览界面来的保存
				getView().getPageCache().put("isFromItemClickSave","true");
				updateReportStatus();
				//预算报表保存
				new SaveCommand().execute(this);
				if (getRptPluginCommonLogic().isApproveBill()) {
					getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
					auditRefresh(false);
					//审批中的报表界面不允许保存
					if(!StringUtils.equals(getRptPluginCommonLogic().getBillStatus(), "C")){
						getView().setVisible(false,"save");
					}
					if(CommonUtils.approveEdit(getModelId(),this.getView().getParentView().getFormShowParameter().getAppId())){
						getView().setVisible(true,"save");
					}
				}
				break;
			}
			case "examine_check":
			case "exam_check":
			case "examine_report":
			case "exam_report": {
				new BgExamineCheckCommand(itemKey).execute(this);
				break;
			}
			// Empty case: falls through to "upattachement".
			case "btn_attachement": {
			}
			case "upattachement":
				// The attachment page opens read-only when the process status check fails.
				getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
				break;
			case "delattachement":
				getRptPluginCommonLogic().deleteAttachment();
				break;
			//币种转换
			case "currency_convert":
				if(!checkReportProcessStatus()){
					this.getView().showTipNotification(curPageProcessErrorMsg);
					return;
				}
				getRptPluginCommonLogic().openCurrencyCounvertParamPage();
				break;
			case "exportdata":
				this.openExportDataList(ReportExportTypeEnum.EXPORT_DATA);   //导出数据列表
				break;
			case "btn_export_data"://导出数据
				this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
				break;
			case "btn_export_template":
				this.openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);//导出模板列表
				break;
			case "btn_batch_export_template"://导出模板
				this.openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
				break;
			case "btn_batch_import_data"://导入数据-批量导入数据
				this.importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
				break;
			case "btn_import_data"://导入数据-导入数据
				this.importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
				break;
			case "btn_close":

				//清空关闭的缓存
				getRptPluginCommonLogic().closeTab(getView().getPageCache().get("current_report_id"));

				// The lock is released only when mutex locking applies to this report.
				if (isNeedMutexLock()) {
					getAppCacheMutexRequestService().releaseMutexLock((String) this.getPageCache().get("eb_rpt_mutexkey"),true);

				}
				this.selectRow();

				break;
			case "exit":
				//批量关闭
				this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10", "epm-eb-formplugin", new Object[0]), itemKey);
				break;
			case "btn_weavedesc":
				getRptPluginCommonLogic().openWeaveDesPage();
				break;
			case "floatmenuitemap":
				RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
				break;
			default:
				//切换数据单位，保存当前缓存数据单位
				if (itemKey.startsWith("btn_unit")) {
					this.cacheCurrentDataUnitKey(itemKey);
				}
				AbstractReportPlugin plugin = getReportProcessPlugin();
				// When a report plugin exists it handles the event. super.itemClick is reached
				// only without one.
				if (plugin != null) {
					plugin.itemClick(evt);
					// Showing empty rows needs an extra refresh after the plugin acts.
					if ("btn_showemptyrows".equals(itemKey)) {
						clickRefresh();//可以提到外部刷新
					}
					break;
				}
				super.itemClick(evt);
		}
	}

	/**
	 * Checks the "btn_submit" permission on "eb_approvebill" for the current model, user and
	 * resolved app. The service call gets the app's metadata id, not its number.
	 */
	private void checkPerm() {
		String appid = getAppId();
		String formId = "eb_approvebill";
		DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[] { getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(appid).getId(), formId, "btn_submit" });
	}

	/**
	 * New-style models map to the EB app number, and all others to BGM.
	 */
	private String getAppId() {
		if(NewEbAppUtil.isNewEbModel(getModelId())){
			return ApplicationTypeEnum.EB.getAppnum();
		}else
			return ApplicationTypeEnum.BGM.getAppnum();
	}

	/**
	 * Same steps as the "refresh" item, without clearing the relation caches.
	 */
	private void refreshReport() {
		TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
		if (tabInfo != null) {
			fireReportTabSelectedEvent(tabInfo.getTabKey());

			if (getRptPluginCommonLogic().isApproveBill()) {
				List<String> cacheAuditList = getRptPluginCommonLogic().getCacheAuditList();
				if (cacheAuditList != null) {
					if (cacheAuditList.contains(getPageCache().get("current_report_id"))) {
						getView().setVisible(true, "save");
					}
				}
			}
		}
	}

	/**
	 * 移除当前报表的维度关联、成员关联缓存
	 */
	private void removeRelationCache() {
		Long processId = getCurrentReportProcessId();
		ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
		ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);

	}

	/**
	 * 导入数据
	 * @param importTypeEnum 导入类型
	 */
	private void importBatchData(ReportImportTypeEnum importTypeEnum) {
		// Batch import needs an org node selected on the left tree. Single import skips that
		// check.
		if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {
			return;
		}
		long leftCurrentEntityId = getLeftCurrentEntityId();

		//构造FormShowParameter
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("epm_import");
		formShowParameter.setCustomParam("modelId", getModelId());
		if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
			// Single import targets the open report tab. Batch import uses the scheme assignment
			// from the hyperlink instead.
			formShowParameter.setCustomParam("taskprocessId", getProcessId());
			//当前打开的处理页签Id
			formShowParameter.setCustomParam("processId", getCurrentReportProcessId());

			DynamicObject templateDynamicObj = getTemplateDynamicObj();
			// Without a loadable template the form is not opened.
			if (templateDynamicObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin", new Object[0]));
				return;
			}
			formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));

			ITemplateModel templateModel = getTemplateModel();
			// Default page-dimension members are passed only when a template model could be built.
			if (templateModel != null) {
				Map<String, Long> dimNumIdMap = new HashMap<>(16);
				Map<String, String> currentDefaultPageDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);
				formShowParameter.setCustomParam("defaultPageDimMap",
						SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));
			}
		} else {
			formShowParameter.setCustomParam("taskprocessId", getSchemeAssignInHyperLink());
		}
		formShowParameter.setCustomParam("currentPeriodId",getPeriodId() );
		formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
		formShowParameter.setCustomParam("currentVersionId", getVersionId());
		formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
		formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId());
		formShowParameter.setCustomParam("bizRange", getSchemeBizRange());
		formShowParameter.setCustomParam("schemeId", this.getSchemeId());
		formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
		// The enum is passed Base64-serialized, so the import form must deserialize it.
		formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));

		//弹窗
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin", new Object[0]));

		//设置自定义插件
		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		formShowParameter.setFormConfig(formConfig);
		formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportImportDataPlugin");

		//弹出界面参数设置
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));

		this.getView().showForm(formShowParameter);
	}

	/**
	 * 获取当前报表模板id
	 * @return 模板id
	 */
	private Long getTemplateId() {
		// "current_rpt" in the page cache holds the current template id.
		return IDUtils.toLong(this.getPageCache().get("current_rpt"));
	}

	/**
	 * 导入数据-获取当前报表
	 * @return 当前报表，不存在时为null
	 */
	private DynamicObject getTemplateDynamicObj() {
		Long templateId = getTemplateId();
		// An empty id returns null without a database load.
		if (IDUtils.isEmptyLong(templateId)) {
			return null;
		}

		return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
	}

	/**
	 * 生成报表模型
	 * @return 报表模型，当前报表不存在时为null
	 */
	private ITemplateModel getTemplateModel() {
		DynamicObject templateDynamicObj = getTemplateDynamicObj();
		if (templateDynamicObj == null) {
			return null;
		}

		return TemplateHelper.parseTemplateModel(templateDynamicObj);
	}
}
